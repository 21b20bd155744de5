package com.milabex;

/**
 * The outcome of a billing call: a response code (0 = success, others as Google Play billing
 * numbers them) and a message.
 */
public class BillingResult {

	private final int response;
	private final String message;

	public BillingResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return response == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public void logError() {
		DebugLog.error("n7.BillingResult", "In-app billing error: " + this);
	}

	@Override
	public String toString() {
		return "BillingResult: " + message + " (response " + response + ")";
	}
}

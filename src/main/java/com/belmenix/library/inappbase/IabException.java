package com.belmenix.library.inappbase;

import com.milabex.BillingResult;

/**
 * Exception thrown when something went wrong with in-app billing.
 * An IabException has an associated BillingResult (an error).
 * To get the billing result that caused this exception to be thrown,
 * call {@link #getResult()}.
 */
public class IabException extends Exception {

	private static final long serialVersionUID = -38379568582871242L;
	BillingResult result;

	/**
	 * Wraps a result that has no underlying cause.
	 */
	public IabException(BillingResult r) {
		this(r, null);
	}

	public IabException(int response, String message) {
		this(new BillingResult(response, message));
	}

	public IabException(BillingResult r, Exception cause) {
		// The message is taken from the result, so r must not be null; a null result throws here
		// before the exception exists.
		super(r.getMessage(), cause);
		result = r;
	}

	public IabException(int response, String message, Exception cause) {
		this(new BillingResult(response, message), cause);
	}

	/** Returns the billing result (error) that this exception signals. */
	public BillingResult getResult() {
		return result;
	}
};

package com.milabex;

/**
 * Told when the billing helper's setup has finished.
 */
public interface SetupListener {

	void onSetupFinished(BillingResult result);
}

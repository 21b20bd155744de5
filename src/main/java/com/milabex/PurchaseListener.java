package com.milabex;

/**
 * Receives the result of a purchase flow; the purchase is null when it failed.
 */
public interface PurchaseListener {

	void onPurchaseFinished(BillingResult result, Purchase purchase);
}

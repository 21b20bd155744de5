package com.milabex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * Stand-in for Google Play's in-app billing service, which can't be had here. It always answers
 * unpaid: setup succeeds, the inventory holds no purchase, and a purchase flow answers
 * "billing unavailable" (response 3).
 */
public class GoogleBillingHelper implements BillingHelper {

	public GoogleBillingHelper(Context context, String publicKey) {
	}

	@Override
	public void startSetup(SetupListener listener) {
		listener.onSetupFinished(new BillingResult(0, "Setup successful."));
	}

	@Override
	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) {
		return new Inventory();
	}

	@Override
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			PurchaseListener listener, String payload) {
		listener.onPurchaseFinished(new BillingResult(3, "Billing unavailable."), null);
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	@Override
	public void dispose() {
	}
}

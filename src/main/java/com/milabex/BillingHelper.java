package com.milabex;

import android.app.Activity;
import android.content.Intent;

import com.belmenix.library.inappbase.IabException;

import java.util.List;

/**
 * The in-app billing service as PurchaseHelper uses it.
 */
public interface BillingHelper {

	void startSetup(SetupListener listener);

	/** Returns the owned purchases; with querySkuDetails, also asks about moreSkus. */
	Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException;

	void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener,
			String payload);

	/** True when the result belonged to this helper's purchase flow. */
	boolean handleActivityResult(int requestCode, int resultCode, Intent data);

	void dispose();
}

package com.milabex;

import com.belmenix.wallpaper.application.WallpaperApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the user's purchases and tells whether the pro version is owned.
 */
public class LicenseManager {

	private static final String PRO_SKU = "visualizer_pro_normal";
	private static final String PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	private static LicenseManager instance;

	private final List<Purchase> purchases = new ArrayList<Purchase>();

	public static synchronized LicenseManager getInstance() {
		if (instance == null) {
			instance = new LicenseManager();
		}
		return instance;
	}

	/** True only for a pro purchase whose payload PurchaseHelper accepts. */
	public synchronized boolean hasProVersion() {
		for (Purchase purchase : purchases) {
			if (PRO_SKU.equals(purchase.getSku()) && PurchaseHelper.isPurchaseValid(purchase)) {
				return true;
			}
		}
		return false;
	}

	public synchronized void addPurchase(Purchase purchase) {
		purchases.add(purchase);
	}

	/** Asks the billing service what the user owns, keeps it, then tells the listener. */
	public void queryInventory(final CompletionListener listener) {
		PurchaseHelper.getInstance(PUBLIC_KEY).queryInventory(WallpaperApplication.getAppContext(),
				new InventoryListener() {
					@Override
					public void onQueryFinished(BillingResult result, Inventory inventory) {
						if (result.isSuccess() && inventory != null) {
							for (Purchase purchase : inventory.getAllPurchases()) {
								addPurchase(purchase);
							}
						} else {
							result.logError();
						}
						listener.onCompleted();
					}
				}, null);
	}

	/** Releases the billing service; the purchases found stay known. */
	public void dispose() {
		PurchaseHelper.getInstance(PUBLIC_KEY).dispose();
	}
}

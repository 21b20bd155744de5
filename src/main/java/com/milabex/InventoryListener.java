package com.milabex;

/**
 * Receives the result of an inventory query; the inventory may be null when the query failed.
 */
public interface InventoryListener {

	void onQueryFinished(BillingResult result, Inventory inventory);
}

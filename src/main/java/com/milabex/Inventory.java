package com.milabex;

import java.util.ArrayList;
import java.util.List;

/**
 * What an inventory query found: the purchases the user owns.
 */
public class Inventory {

	private final List<Purchase> purchases = new ArrayList<Purchase>();

	public List<Purchase> getAllPurchases() {
		return purchases;
	}
}

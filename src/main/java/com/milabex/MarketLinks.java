/*
 * Builds a market: details URI for a package name by concatenation.
 */
package com.milabex;

public class MarketLinks {
	public static String marketUrl(String packageName) {
		return "market://details?id="+packageName;
	}
}

package com.milabex;

/**
 * A purchase of one SKU, with the developer payload that was sent along with it.
 */
public class Purchase {

	private final String sku;
	private final String payload;

	public Purchase(String sku, String payload) {
		this.sku = sku;
		this.payload = payload;
	}

	public String getSku() {
		return sku;
	}

	public String getPayload() {
		return payload;
	}
}

/*
 * Hits here are maps keyed by plain names such as type and transactionId, while the real builders
 * key them by protocol parameters such as &t and &ti.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the Google Analytics hit builders: each builds a plain map of the hit's fields. */
public class HitBuilders {

	public static class AppViewBuilder {
		public Map<String, String> build() {
			Map<String, String> hit = new HashMap<String, String>();
			hit.put("type", "screenview");
			return hit;
		}
	}

	public static class TransactionBuilder {
		private final Map<String, String> hit = new HashMap<String, String>();

		public TransactionBuilder() { hit.put("type", "transaction"); }
		public TransactionBuilder setTransactionId(String id) { hit.put("transactionId", id); return this; }
		public TransactionBuilder setAffiliation(String affiliation) { hit.put("affiliation", affiliation); return this; }
		public TransactionBuilder setRevenue(double revenue) { hit.put("revenue", String.valueOf(revenue)); return this; }
		public TransactionBuilder setTax(double tax) { hit.put("tax", String.valueOf(tax)); return this; }
		public TransactionBuilder setShipping(double shipping) { hit.put("shipping", String.valueOf(shipping)); return this; }
		public TransactionBuilder setCurrencyCode(String code) { hit.put("currencyCode", code); return this; }
		public Map<String, String> build() { return new HashMap<String, String>(hit); }
	}

	public static class ItemBuilder {
		private final Map<String, String> hit = new HashMap<String, String>();

		public ItemBuilder() { hit.put("type", "item"); }
		public ItemBuilder setTransactionId(String id) { hit.put("transactionId", id); return this; }
		public ItemBuilder setName(String name) { hit.put("name", name); return this; }
		public ItemBuilder setSku(String sku) { hit.put("sku", sku); return this; }
		public ItemBuilder setCategory(String category) { hit.put("category", category); return this; }
		public ItemBuilder setPrice(double price) { hit.put("price", String.valueOf(price)); return this; }
		public ItemBuilder setQuantity(long quantity) { hit.put("quantity", String.valueOf(quantity)); return this; }
		public ItemBuilder setCurrencyCode(String code) { hit.put("currencyCode", code); return this; }
		public Map<String, String> build() { return new HashMap<String, String>(hit); }
	}
}

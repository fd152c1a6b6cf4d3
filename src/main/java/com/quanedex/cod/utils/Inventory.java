package com.quanedex.cod.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The purchases Google Play reports as owned (not yet consumed), by sku. */
public class Inventory {
	private final Map<String, Purchase> mPurchases = new LinkedHashMap<String, Purchase>();

	Inventory() {
	}

	public List<String> getAllOwnedSkus() {
		return new ArrayList<String>(mPurchases.keySet());
	}

	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}

	void addPurchase(Purchase purchase) {
		mPurchases.put(purchase.getSku(), purchase);
	}
}

package com.alvolor.unityplugins.iap.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a query of the store found: the owned purchases and the details of the products asked for.
 */
public class Inventory
{
	private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku)
	{
		return mSkuMap.get(sku);
	}

	public Purchase getPurchase(String sku)
	{
		return mPurchaseMap.get(sku);
	}

	public List<Purchase> getAllPurchases()
	{
		return new ArrayList<Purchase>(mPurchaseMap.values());
	}

	void addSkuDetails(SkuDetails details)
	{
		mSkuMap.put(details.getSku(), details);
	}

	void addPurchase(Purchase purchase)
	{
		mPurchaseMap.put(purchase.getSku(), purchase);
	}
}

/*
 * Reads a product's id, its price in micros and its currency code from the details JSON; a missing
 * key gives an empty string or 0.
 */
package com.alvolor.unityplugins.iap.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's store listing: its id and price, read from the store's details JSON.
 */
public class SkuDetails
{
	private final String mSku;
	private final long mPriceAmountMicros;
	private final String mPriceCurrencyCode;

	public SkuDetails(String jsonSkuDetails) throws JSONException
	{
		JSONObject json = new JSONObject(jsonSkuDetails);
		mSku = json.optString("productId");
		// Millionths of the currency unit: 1990000 means 1.99.
		mPriceAmountMicros = json.optLong("price_amount_micros");
		mPriceCurrencyCode = json.optString("price_currency_code");
	}

	public String getSku() { return mSku; }
	public long getPriceAmountMicros() { return mPriceAmountMicros; }
	public String getPriceCurrencyCode() { return mPriceCurrencyCode; }
}

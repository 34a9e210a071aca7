/*
 * Parses the store's purchase JSON into fields and keeps the raw JSON and signature for the
 * signature check. Missing keys give empty strings, 0 or false; only text that is not a JSON
 * object throws JSONException. The item type comes from the caller, not from the JSON.
 */
package com.alvolor.unityplugins.iap.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase of an in-app product or subscription, read from the store's purchase JSON.
 */
public class Purchase
{
	private final String mItemType;
	private String mOrderId = "";
	private String mPackageName = "";
	private final String mSku;
	private long mPurchaseTime;
	private int mPurchaseState;
	private boolean mIsAcknowledged;
	private String mDeveloperPayload = "";
	private String mToken = "";
	private String mOriginalJson = "";
	private String mSignature = "";

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException
	{
		JSONObject json = new JSONObject(jsonPurchaseInfo);
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		mOrderId = json.optString("orderId");
		mPackageName = json.optString("packageName");
		mSku = json.optString("productId");
		mPurchaseTime = json.optLong("purchaseTime");
		mPurchaseState = json.optInt("purchaseState");
		mIsAcknowledged = json.optBoolean("acknowledged");
		mDeveloperPayload = json.optString("developerPayload");
		// Reads "token" first and falls back to "purchaseToken"; consume and acknowledge send this
		// value.
		mToken = json.optString("token", json.optString("purchaseToken"));
		mSignature = signature;
	}

	/** A purchase known only by its type and product, as reported for a purchase that could not start. */
	public Purchase(String itemType, String sku)
	{
		// The other fields keep their defaults, so the signature is empty and verifyPurchase would
		// reject such a purchase.
		mItemType = itemType;
		mSku = sku;
	}

	public String getItemType() { return mItemType; }
	public String getOrderId() { return mOrderId; }
	public String getPackageName() { return mPackageName; }
	public String getSku() { return mSku; }
	public long getPurchaseTime() { return mPurchaseTime; }
	public int getPurchaseState() { return mPurchaseState; }
	public boolean isAcknowledged() { return mIsAcknowledged; }
	public String getDeveloperPayload() { return mDeveloperPayload; }
	public String getToken() { return mToken; }
	public String getOriginalJson() { return mOriginalJson; }
	public String getSignature() { return mSignature; }

	@Override
	public String toString()
	{
		return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
	}
}

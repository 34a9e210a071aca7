/*
 * Bridges Unity to Google Play in-app billing through an IabHelper: static entry points called
 * from Unity act on one shared instance that initBilling creates, and results go back to Unity as
 * JSON strings via UnitySendMessage. Setup is asynchronous; when it succeeds, a purchases-updated
 * receiver is registered and a first inventory query runs. Every normal inventory query lands in
 * mGotInventoryListener, which rebuilds owned non-consumables and prices and, depending on mStep,
 * reports or consumes a pending consumable. Purchases return through onActivityResult, which the
 * host activity must forward, and onActivityDestroy releases the receiver and helper.
 */
package com.alvolor.unityplugins.iap;

import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.alvolor.unityplugins.iap.util.IabBroadcastReceiver;
import com.alvolor.unityplugins.iap.util.IabBroadcastReceiver.IabBroadcastListener;
import com.alvolor.unityplugins.iap.util.IabHelper;
import com.alvolor.unityplugins.iap.util.IabHelper.IabAsyncInProgressException;
import com.alvolor.unityplugins.iap.util.IabHelper.OnConsumeMultiFinishedListener;
import com.alvolor.unityplugins.iap.util.IabResult;
import com.alvolor.unityplugins.iap.util.Inventory;
import com.alvolor.unityplugins.iap.util.Purchase;
import com.alvolor.unityplugins.iap.util.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class IapPlugin implements IabBroadcastListener
{
	/**
	 * Phase of the consumable flow that decides what mGotInventoryListener does with an owned
	 * consumable: Null consumes nothing, CheckConsume1 reports the first owned one to Unity
	 * without consuming, Buy and CheckConsume2 consume only the purchase whose SKU equals
	 * mConsumeSku.
	 */
	enum StepEnum
	{
		Null,
		Buy,
		CheckConsume1,
		CheckConsume2
	};
	
	/**
	 * Shared instance behind the static entry points; created by initBilling and cleared by
	 * onActivityDestroy, so initBilling must run before the other static calls, most of which
	 * dereference it without a null check.
	 */
	private static IapPlugin sInstance;
	private IabHelper mHelper;
	private IabBroadcastReceiver mBroadcastReceiver;
	/**
	 * Set only from the setup result; while false, purchase launches report a failure to Unity
	 * instead of calling the helper.
	 */
	private boolean mIsHelperSetup = false;
	
	/**
	 * Replaced by initBilling with CSV splits; an empty CSV gives a one-element array holding an
	 * empty string, which the query builders detect through element zero.
	 */
	private String[] mConsumableSkuList = new String[0];
	private String[] mNonConsumableSkuList = new String[0];
	
	// The request code can be set to any arbitrary positive value. The purchase callback will receive it back.
	private static final int RC_REQUEST = 11323;
	
	// Sku waiting to be consumed.
	private String mConsumeSku; //- For consume
	
	private StepEnum mStep = StepEnum.Null; 
	
	/**
	 * Owned non-consumables keyed by SKU, rebuilt on each successful inventory query; consumables
	 * are never stored here, so isProductOwned is false for them.
	 */
	private Map<String, Purchase> mOwnedItems = new HashMap<String, Purchase>();
	/**
	 * Prices in micros, filled only for non-consumable SKUs that returned details.
	 */
	private Map<String, Long> mLocalizedPrices = new HashMap<String, Long>();
	/**
	 * Overwritten by each non-consumable with details, so it holds the currency of the last one
	 * seen and is shared by all prices.
	 */
	private String mCurrencyCode = "USD";
	/**
	 * Stays false until the first successful inventory query, which makes that first automatic
	 * restore skip the popup.
	 */
	private boolean hasRestoredOnLaunch = false;
		
	// Debug tag, for filtering logs
	private static final String TAG = "IapPlugin";

	// Called when consumption is complete
	private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() 
	{
		// A successful consumption is reported as another OnTransactionComplete, so in the buy
		// flow Unity gets that message twice for one consumable: once when the purchase finishes
		// and once when it is consumed.
		public void onConsumeFinished(Purchase purchase, IabResult result) 
		{
	        Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

	        // if we were disposed of in the meantime, quit.
	        if (mHelper == null) 
			{
	        	return;
	        }

	        if (result.isSuccess()) 
			{
	            onTransactionComplete(purchase, result);
	            Log.d(TAG, "Consumption successful. Provisioning.");
	        }
			else 
			{
	            complain("Error while consuming: " + result);
	            onTransactionFailed(purchase, result);
	        }
	        Log.d(TAG, "End consumption flow.");
	    }
	};
	
	/**
	 * Handles every queryInventoryAsync result, whether from setup, broadcasts, consumeProduct or
	 * checkConsumeProduct; what it does with consumables depends on mStep when the result arrives.
	 */
	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() 
	{
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
		{
			Log.d(TAG, "Query inventory finished.");

	        // Have we been disposed of in the meantime? If so, quit.
	        if (mHelper == null) 
			{
	        	return;
	        }

	        // is it a failure?
	        if (result.isFailure()) 
			{
	            complain("Failed to query inventory: " + result);
	            return;
	        }

			// Cleared before the rebuild so SKUs no longer owned or priced disappear; a failed
			// query returned above and keeps the previous maps.
			mOwnedItems.clear();
			mLocalizedPrices.clear();

			// Get owned items
			for (String key : mNonConsumableSkuList)
			{
				SkuDetails skuDetails = inventory.getSkuDetails(key); 
				if (skuDetails != null)
				{
					mLocalizedPrices.put(key, skuDetails.getPriceAmountMicros()); 
					mCurrencyCode = skuDetails.getPriceCurrencyCode();
				}

				Purchase item = inventory.getPurchase(key);
				if (item != null)
				{
					mOwnedItems.put(item.getSku(), item);
					// Owned non-consumables are acknowledged on every query, not only right after
					// purchase.
					mHelper.acknowledgeAsync(item);
				}
			}

			// Restore owned items on start
			if (!hasRestoredOnLaunch)
			{
				// Runs after mOwnedItems is filled but while hasRestoredOnLaunch is still false,
				// so each owned non-consumable is sent to Unity as restored without triggering
				// ShowRestorePopup; the flag is set only afterwards.
				IapPlugin.restorePurchases();
				hasRestoredOnLaunch = true;
			}

			// Check to consume
			Purchase purchaseToConsume = null;
			for (String key : mConsumableSkuList)
			{
				Purchase purchase = inventory.getPurchase(key);
				if (purchase != null && verifyDeveloperPayload(purchase))
				{
					// Only the first match is kept: in CheckConsume1 that is the first owned
					// consumable in list order, in Buy or CheckConsume2 the one matching
					// mConsumeSku.
					if (purchaseToConsume == null)
					{
						if (mStep == StepEnum.Buy || mStep == StepEnum.CheckConsume2)
						{
							if (purchase.getSku().equals(mConsumeSku))
							{
								purchaseToConsume = purchase;
							}
						}
						else if (mStep == StepEnum.CheckConsume1)
						{
							purchaseToConsume = purchase;
						}
					}
				}
			}
			if (purchaseToConsume != null)
			{
				if (mStep == StepEnum.Buy || mStep == StepEnum.CheckConsume2)
				{
					try 
					{
						Log.d(TAG, "start consumeAsync...");
						// The outcome arrives in mConsumeFinishedListener; mStep is left
						// unchanged.
						mHelper.consumeAsync(purchaseToConsume, mConsumeFinishedListener);
					}
					catch (IabAsyncInProgressException e) 
					{
						complain("Error consuming purchased item. Another async operation in progress.");
					}
				}
				else if (mStep == StepEnum.CheckConsume1)
				{
					// Moving to CheckConsume2 before notifying Unity means that when Unity answers
					// with consumeProduct, the next query consumes the named SKU instead of
					// reporting again.
					mStep = StepEnum.CheckConsume2;
					onTransactionComplete(purchaseToConsume, result);
				}
			}

	        Log.d(TAG, "Initial inventory query finished; enabling main UI.");
	    }
	};
	
	/**
	 * Leaves mStep as it is, so a subscription purchase itself never selects anything for
	 * consumption.
	 */
	public static void subscribeProduct(String productId)
	{
		Log.d(TAG, "subscribeProduct: productId="+productId);
		
		IapPlugin plugin = IapPlugin.sInstance;
		plugin.launchSubscriptionPurchaseFlow(productId);
	}
	
	public static void buyProduct(String productId)
	{
		// An already-owned non-consumable is reported as restored instead of launching a purchase;
		// consumables are never in mOwnedItems and always go to the purchase flow.
		if (sInstance.isProductOwned(productId))
		{
			Log.d(TAG, "Product already owned: " + productId);
			sInstance.OnTransactionRestored(sInstance.getPurchase(productId), null);
		}
		else
		{		
			Log.d(TAG, "buyProduct: productId="+productId);
			// Set before launching so that the query started by consumeProduct after the purchase
			// consumes the bought SKU.
			sInstance.mStep = StepEnum.Buy;
			sInstance.launchPurchaseFlow(productId);
		}
	}
	
		/**
		 * Stores the SKU lists and starts asynchronous setup; purchases cannot launch until
		 * onIabSetupFinished sets mIsHelperSetup.
		 */
		private void initialize(String base64PublicKey, String[] consumableSkuList, String[] nonConsumableSkuList)
	{
		mConsumableSkuList = consumableSkuList;
		mNonConsumableSkuList = nonConsumableSkuList;
		
		Log.i(TAG, "Initialize consumable: " + consumableSkuList.length);
		Log.i(TAG, "Initialize non consumable: " + nonConsumableSkuList.length);
		
 		// Create the helper, passing it our context and the public key to verify signatures with
        Log.d(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(UnityPlayer.currentActivity, base64PublicKey);
        mHelper.enableDebugLogging(false);
		
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
		{
            public void onIabSetupFinished(IabResult result) 
			{
                Log.d(TAG, "Setup finished.");
				mIsHelperSetup = result.isSuccess();
                if (!mIsHelperSetup) 
				{
                    // Oh noes, there was a problem.
                    complain("Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) 
				{
                	return;
                }

                // IAB is fully set up. Listen for purchase updates, then check for pending consumables.
                mBroadcastReceiver = new IabBroadcastReceiver(IapPlugin.this);
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                UnityPlayer.currentActivity.registerReceiver(mBroadcastReceiver, broadcastFilter);
				
                // First inventory query, in CheckConsume1: it reports an owned consumable to
                // Unity, if any, and performs the launch restore.
                checkConsumeProduct();
			}
		});
	}
		
	// Starts the purchase flow for a managed product.
	private void launchPurchaseFlow(String sku)
	{
		// The payload is empty and nothing compares it later.
		String payload = "";

		// (arbitrary) request code for the purchase flow
		if (mIsHelperSetup) 
		{
	        try 
			{
	            mHelper.launchPurchaseFlow(UnityPlayer.currentActivity, sku, RC_REQUEST, mPurchaseFinishedListener, payload);
			}
			catch (IabAsyncInProgressException e) 
			{
				complain("Error launching purchase flow. Another async operation in progress.");
			}
		}
		else
		{
			// Without setup Unity still gets OnTransactionFailed, carrying the SKU, item type
			// inapp and the string 0003 as Error.
			onTransactionFailed(new Purchase("inapp", sku), null, "0003");
		}
	}
	
	// Starts the purchase flow for a subscription.
	private void launchSubscriptionPurchaseFlow(String sku)
	{
		String payload = "";

		// (arbitrary) request code for the purchase flow
		if (mIsHelperSetup)
		{
			try 
			{
				mHelper.launchSubscriptionPurchaseFlow(UnityPlayer.currentActivity, sku, RC_REQUEST, mPurchaseFinishedListener, payload);
			}
			catch (IabAsyncInProgressException e) 
			{
				complain("Error launching subscription purchase flow. Another async operation in progress.");
				// Subscription failures pass no purchase or result, so Unity receives the JSON {}.
				onTransactionFailed(null, null);
			}
			catch(Exception e)
			{
				onTransactionFailed(null, null);
			}
		}
		else
		{
			onTransactionFailed(null, null);
		}
	}
	
	/** Verifies the developer payload of a purchase. Every purchase is accepted. */
	private boolean verifyDeveloperPayload(Purchase purchase) 
	{
        purchase.getDeveloperPayload();
		Log.d(TAG, "purchase token = " + purchase.getToken());
		return true;
	}
	
	// Callback for when a purchase is finished
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
	{
		// Routes a failed purchase by response code: 7 goes to OnTransactionRestored, -1005 to
		// OnTransactionCancel, any other code to OnTransactionFailed.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
		{
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

	        // if we were disposed of in the meantime, quit.
	        if (mHelper == null) 
			{
				return;
			}

	        if (result.isFailure()) 
			{ 
				if(result.getResponse() == 7)
				{
					complain("Error purchasing [" + result.getResponse() + "]:" + result);
					OnTransactionRestored(purchase, result);
				}
				else if(result.getResponse() == -1005)
				{
					complain("Error purchasing [" + result.getResponse() + "]:" + result);
					OnTransactionCancelled(purchase, result);
				}
				else
				{
					complain("Error purchasing [" + result.getResponse() + "]:" + result);
					onTransactionFailed(purchase, result);
				}
				
	            return;
	        }
	        if (!verifyDeveloperPayload(purchase)) 
			{
	            complain("Error purchasing. Authenticity verification failed.");
	            return;
	        }

	        Log.d(TAG, "Purchase successful.");
			onTransactionComplete(purchase, result);
			// Only non-consumables are acknowledged here; consumables wait for consumeProduct to
			// consume them.
			if (!Arrays.asList(mConsumableSkuList).contains(purchase.getSku()))
			{
				mHelper.acknowledgeAsync(purchase);
			}
		}
	};
	
	// We're being destroyed. It's important to dispose of the helper here!
	public static void onActivityDestroy() 
	{
		if (sInstance == null)
		{
			return;
		}
		// very important:
		if (sInstance.mBroadcastReceiver != null) 
		{
			try
			{
				UnityPlayer.currentActivity.unregisterReceiver(sInstance.mBroadcastReceiver);
				sInstance.mBroadcastReceiver = null;
			}
			catch (Exception e)
			{
				Log.d(TAG, e.getMessage());
			}
		}

		// very important:
		Log.d(TAG, "Destroying helper.");
		if (sInstance.mHelper != null)
		{
			sInstance.mHelper.disposeWhenFinished();
			sInstance.mHelper = null;
		}

		// Cleared last; listeners still pending on the old instance see its mHelper as null and
		// return without touching Unity.
		sInstance = null;
	}
	
	public static boolean IsHelperSetup()
	{
		return sInstance.mIsHelperSetup;
	}
	
	// We're being returned after purchase flow
	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		try
		{
			if (sInstance == null)
			{
				return;
			}

			// Pass on the activity result to the helper for handling
			if (sInstance.mHelper == null)
			{
				return;
			}

			sInstance.mHelper.handleActivityResult(requestCode, resultCode, data);
		}
		catch (Exception e)
		{
			Log.d(TAG, e.getMessage());
		}
	}
	
	void complain(String message) 
	{
		Log.w(TAG, message);
	}
	
	// We received the notification.
	public void receivedBroadcast()
	{
		Log.d(TAG, "Received broadcast notification. Querying inventory.");
		try
		{
			// Resetting to Null makes this refresh update owned items and prices without consuming
			// or reporting any consumable.
			mStep = StepEnum.Null;
			queryInventoryAsync();
		}
		catch (IabAsyncInProgressException e)
		{
			complain("Error querying inventory. Another async operation in progress.");
		}
	}
	
	static public void restorePurchases()
	{
		// check and restore purchase
		Log.d("IapPlugin", "restorePurchases");
		Set<String> productIds = sInstance.mOwnedItems.keySet();
		// Copies the keys to an array before the loop that sends restore messages to Unity.
		String[] productIdsArray = productIds.toArray(new String[productIds.size()]);
		
		Boolean success = false;
		
		for (String productId : productIdsArray)
		{
			// The non-short-circuit |= calls Restore for every owned SKU; with owned {a, b}, two
			// OnTransactionRestored messages are sent.
			success |= Restore(productId);
		}
		
		// The first automatic restore runs before hasRestoredOnLaunch is set, so only later calls
		// with at least one owned SKU show the popup.
		if (success && sInstance.hasRestoredOnLaunch)
		{
			sInstance.ShowRestorePopup();
		}
	}
	
	static public Boolean Restore(String productId)
	{
		// Check if product is owned
		if (sInstance.isProductOwned(productId))
		{
			Log.d(TAG, "Product already owned: " + productId);
			sInstance.OnTransactionRestored(sInstance.getPurchase(productId), null);
			return true;
		}
		else
		{			
			return false;
		}
	}
	
	// Call to check the prices
	static public double GetLocalizedPrice(String productId)
	{
		// Consumables and SKUs without details give -1.0.
		if (sInstance.mLocalizedPrices.containsKey(productId) == false)
		{
			return -1.0;
		}
		
		// Micros to currency units: 990000 becomes 0.99.
		return sInstance.mLocalizedPrices.get(productId).longValue() / 1000000.0;
	}
	
	static public String GetPriceCurrencyCode()
	{
		return sInstance.mCurrencyCode;
	}
	
	private boolean isProductOwned(String productId)
	{
		return mOwnedItems.containsKey(productId);
	}
	
	private Purchase getPurchase(String productId)
	{
		if (isProductOwned(productId) == false)
		{
			return null;
		}
		
		return mOwnedItems.get(productId);
	}
	
	static private String getResponseFromPurchase(Purchase purchase, IabResult result)
	{
		return getResponseFromPurchase(purchase, result, null);
	}
	
	/**
	 * Builds the JSON sent to Unity; price fields appear only for SKUs in mLocalizedPrices, which
	 * holds non-consumables only. With no purchase, no failed result and no message the output is
	 * {}.
	 */
	static private String getResponseFromPurchase(Purchase purchase, IabResult result, String errorMessage)
	{
		JSONObject response = new JSONObject();
		
		try
		{
			if (purchase != null)
			{
				response.put("OrderID", purchase.getOrderId());
				response.put("PackageName", purchase.getPackageName());
				response.put("SkuID", purchase.getSku());
				response.put("PurchaseTime", purchase.getPurchaseTime());
				response.put("PurchaseState", purchase.getPurchaseState());
				response.put("DeveloperPayload", purchase.getDeveloperPayload());
				response.put("Signature", purchase.getSignature());
				response.put("ItemType", purchase.getItemType());
				response.put("Receipt", purchase.getOriginalJson());				
				
				if (sInstance.mLocalizedPrices.containsKey(purchase.getSku()))
				{
					response.put("PriceLocalized", GetLocalizedPrice(purchase.getSku()));
					response.put("PriceCurrencyCode", GetPriceCurrencyCode());
				}
			}
			
			// Response 7 is delivered to Unity as a restore, so its result is not written as an
			// Error.
			if (result != null && result.isFailure() && result.getResponse() != 7)
			{
				response.put("Error", result.toString());
			}
			
			// Written after the result error, so an explicit message replaces it under the same
			// Error key.
			if (errorMessage != null)
			{
				response.put("Error", errorMessage);
			}
		}
		catch(JSONException ex)
		{
			// A JSON failure still returns whatever fields were added before it.
			ex.printStackTrace();
		}
		
		return response.toString();
	}
		
	// Called when transaction is cancelled
	private void OnTransactionCancelled(Purchase purchase, IabResult result) 
	{
		String response = getResponseFromPurchase(purchase, result);

		// Notify Unity
		UnityPlayer.UnitySendMessage("UI", "OnTransactionCancel", response);
		
		Log.d("IAB", "IAB CANCELLED: " + response);	
	}
		
	// Called when transaction is restored
	private void OnTransactionRestored(Purchase purchase, IabResult result) 
	{
		String response = getResponseFromPurchase(purchase, result);

		// Call Unity code to provide content to user
		UnityPlayer.UnitySendMessage("UI", "OnTransactionRestored", response);
		
		Log.d("IAB", "IAB VERIFY: " + response);	
	}	
	
	// Called when transaction is failed
	private void onTransactionFailed(Purchase purchase, IabResult result)
	{
		onTransactionFailed(purchase, result, null);
	}
	
	// Called when transaction is failed
	private void onTransactionFailed(Purchase purchase, IabResult result, String errorMessage)
	{
		String response = getResponseFromPurchase(purchase, result, errorMessage);

		// Notify Unity
		UnityPlayer.UnitySendMessage("UI", "OnTransactionFailed", response);
		
		Log.d("IAB", "IAB FAILED: " + response);	
	}
	
	// Called when transaction is completed
	private void onTransactionComplete(Purchase purchase, IabResult result) 
	{
		String response = getResponseFromPurchase(purchase, result);

		// Call Unity code to provide content to user
		UnityPlayer.UnitySendMessage("UI", "OnTransactionComplete", response);
		
		Log.d("IAB", "IAB COMPLETE: " + response);	
	}
	
	// Asks Unity to verify the transaction
	private void verifyTransaction(Purchase purchase, IabResult result) 
	{
		// Sends the purchase JSON to the VerifyTransaction method of the UI object.
		String response = getResponseFromPurchase(purchase, result);

		// Notify Unity
		UnityPlayer.UnitySendMessage("UI", "VerifyTransaction", response);
		
		Log.d("IAB", "IAB VERIFY: " + response);	
	}
	
	/**
	 * Unlike the other messages, this one targets SYS_GameController and carries an empty string.
	 */
	private void ShowRestorePopup() 
	{
		// Ask Unity to show the restore popup
		UnityPlayer.UnitySendMessage("SYS_GameController", "ShowRestorePopup", "");
		
		Log.d("IAB", "ShowRestorePopup");	
	}
	
	/**
	 * Each call creates a fresh instance and helper, so state such as mOwnedItems and
	 * hasRestoredOnLaunch starts over.
	 */
	static public void initBilling(String publicKey, String consumableSkuCsv, String nonConsumableSkuCsv)
	{
		// Create instance
		sInstance = new IapPlugin();
		
		// Init purchase manager to handle Google IAB Billing purchases
		String[] consumableSkuList = consumableSkuCsv.split(",");
		// Example: "gems,coins" becomes [gems, coins], while an empty string becomes one empty
		// element that the query builders skip.
		String[] nonConsumableSkuList = nonConsumableSkuCsv.split(",");

		sInstance.initialize(publicKey, consumableSkuList, nonConsumableSkuList);	

	}
	
	/**
	 * Queries all listed SKUs and hands every owned purchase, non-consumables included, to
	 * consumeAsync via mResetInventoryListener; the multi-consume callback ignores its results.
	 */
	private void resetIAPPurchases() throws IabAsyncInProgressException
	{
		Log.d("@@@", "reset");		
		List<String> additionalSkuList = new ArrayList<String>();
		if (!mConsumableSkuList[0].isEmpty())
		{
			additionalSkuList.addAll(Arrays.asList(mConsumableSkuList));
		}
		if (!mNonConsumableSkuList[0].isEmpty())
		{
			additionalSkuList.addAll(Arrays.asList(mNonConsumableSkuList));
		}

		mHelper.queryInventoryAsync(true, additionalSkuList,null, mResetInventoryListener);
	}

	private void queryInventoryAsync() throws IabAsyncInProgressException
	{
		List<String> additionalSkuList = new ArrayList<String>();
		// Testing element zero works because split always returns at least one element; [""] adds
		// nothing, while a non-empty first SKU adds the whole array.
		if (!mConsumableSkuList[0].isEmpty())
		{
			additionalSkuList.addAll(Arrays.asList(mConsumableSkuList));
		}
		if (!mNonConsumableSkuList[0].isEmpty())
		{
			additionalSkuList.addAll(Arrays.asList(mNonConsumableSkuList));
		}

		mHelper.queryInventoryAsync(true, additionalSkuList,null, mGotInventoryListener);
	}

	// Consumes every owned purchase
	private IabHelper.QueryInventoryFinishedListener mResetInventoryListener = new IabHelper.QueryInventoryFinishedListener()
	{
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inv) 
			{
				Log.d(TAG, "Query inventory finished.");

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null)
				{
					return;
				}

				// Is it a failure?
				if (result.isFailure()) 
				{
					complain("Failed to query inventory: " + result);
					return;
				}						
				
				try
				{
					mHelper.consumeAsync(inv.getAllPurchases(), new OnConsumeMultiFinishedListener()
					{
						@Override
						public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) 
						{

						}
					});
					
				}
				catch (IabAsyncInProgressException e) 
				{
					complain("Error consuming purchased item. Another async operation in progress.");
				}
			}
	};
	
	/**
	 * Leaves mStep unchanged: the query consumes the named SKU only when mStep is Buy or
	 * CheckConsume2; in Null it only refreshes, and in CheckConsume1 it reports the first owned
	 * consumable instead.
	 */
	static public void consumeProduct(String productId)
	{
		Log.d(TAG, "consumeProduct: productId="+productId);
		try
		{
			sInstance.mConsumeSku = productId;
			sInstance.queryInventoryAsync();
		}
		catch (IabAsyncInProgressException e) 
		{
			sInstance.complain("Error querying inventory. Another async operation in progress.");
		}
		
	}
	
	
	static public void checkConsumeProduct()
	{

		// Invalid state 
		if (sInstance == null) 
		{
			return;
		}

		Log.d(TAG, "checkConsumeProduct");		

		try
		{
			// Set before querying so the result reports one owned consumable without consuming it.
			sInstance.mStep = StepEnum.CheckConsume1;
			sInstance.queryInventoryAsync();
		}
		catch (IabAsyncInProgressException e) 
		{
			sInstance.complain("Error querying inventory. Another async operation in progress.");
		}
		catch (IllegalStateException e)
		{
			// An IllegalStateException from the query is logged instead of reaching the caller.
			sInstance.complain("Error can't perform operation.");
		}
	}
}

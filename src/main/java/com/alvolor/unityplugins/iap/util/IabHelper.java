/*
 * Wraps the Play Billing client behind listener callbacks. startSetup connects; after that,
 * purchase flows, inventory queries and consumes each run as a single asynchronous operation,
 * locked by mAsyncOperation so that starting a second one throws until the first ends. A purchase
 * flow fetches the product's details, opens the store screen, and gets its outcome in
 * onPurchasesUpdated, which checks the signature before ending the flow. Inventory queries read
 * owned purchases synchronously, then chain the details queries through Runnables. Operations end
 * through flagEndAsync, which also carries out a dispose requested while they ran.
 */
package com.alvolor.unityplugins.iap.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

/**
 * In-app billing helper: setup, purchase flows, inventory queries, consumption and acknowledgement,
 * handed on to the Play Billing library. Each purchase's signature is checked against the app's
 * public key: a purchase that fails the check, or is not paid yet (pending), is never reported as
 * owned or successful. One asynchronous operation runs at a time; results reach the listeners on
 * the library's callback thread.
 */
public class IabHelper implements BillingClientStateListener, PurchasesUpdatedListener
{
	/**
	 * 0 equals the library's OK code, so IabResult.isSuccess treats a library OK and the helper's
	 * own success the same; the negative codes are the helper's own.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_PURCHASE_PENDING = -1012;

	/**
	 * The library's sku type strings, so they pass straight into SkuDetailsParams and
	 * queryPurchases.
	 */
	public static final String ITEM_TYPE_INAPP = BillingClient.SkuType.INAPP;
	public static final String ITEM_TYPE_SUBS = BillingClient.SkuType.SUBS;

	private static final String TAG = "IabHelper";

	/**
	 * Thrown by flagStartAsync when an operation starts while another holds the lock.
	 */
	public static class IabAsyncInProgressException extends Exception
	{
		public IabAsyncInProgressException(String message)
		{
			super(message);
		}
	}

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener
	{
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	/**
	 * Base64 X.509 RSA public key for verifyPurchase; if it is null or empty, every purchase fails
	 * verification.
	 */
	private final String mSignatureBase64;
	/**
	 * Set to null by dispose; acknowledgeAsync checks for that before using it.
	 */
	private BillingClient mBillingClient;
	private boolean mDebugLog = false;
	/**
	 * True only after an OK setup and before a disconnect or dispose; checkSetupDone requires it.
	 */
	private boolean mSetupDone = false;
	private boolean mDisposed = false;
	/**
	 * Set when disposal is asked for during an operation, so flagEndAsync disposes once that
	 * operation ends.
	 */
	private boolean mDisposeAfterAsync = false;
	/**
	 * Name of the running operation, or null when idle; this is the single-operation lock.
	 */
	private String mAsyncOperation = null;
	private OnIabSetupFinishedListener mSetupListener;

	private OnIabPurchaseFinishedListener mPurchaseListener;
	/**
	 * Kept for the open flow: the type used to build the Purchase in onPurchasesUpdated, and the
	 * request code matched by handleActivityResult.
	 */
	private String mPurchasingItemType;
	private int mRequestCode;

	public IabHelper(Context ctx, String base64PublicKey)
	{
		mSignatureBase64 = base64PublicKey;
		// Built on the application context so the helper holds no activity; pending purchases are
		// allowed, so onPurchasesUpdated can see unpaid ones.
		mBillingClient = BillingClient.newBuilder(ctx.getApplicationContext())
				.setListener(this).enablePendingPurchases().build();
	}

	public void enableDebugLogging(boolean enable)
	{
		mDebugLog = enable;
	}

	public void startSetup(OnIabSetupFinishedListener listener)
	{
		checkNotDisposed();
		if (mSetupDone)
		{
			throw new IllegalStateException("IAB helper is already set up.");
		}
		mSetupListener = listener;
		// The result arrives in onBillingSetupFinished.
		mBillingClient.startConnection(this);
	}

	@Override
	public void onBillingSetupFinished(BillingResult billingResult)
	{
		// A setup result arriving after dispose is dropped.
		if (mDisposed)
		{
			return;
		}
		int response = billingResult.getResponseCode();
		// Any code other than OK leaves setup undone, and the listener receives that code.
		mSetupDone = response == BillingClient.BillingResponseCode.OK;
		logDebug("Billing setup finished: " + response);
		if (mSetupListener != null)
		{
			mSetupListener.onIabSetupFinished(new IabResult(response,
					mSetupDone ? "Setup successful." : "Error checking for billing v3 support."));
		}
	}

	@Override
	public void onBillingServiceDisconnected()
	{
		// New operations are then refused by checkSetupDone; nothing here reconnects.
		mSetupDone = false;
	}

	public void disposeWhenFinished()
	{
		// Defers disposal while an operation runs, so its end path can still report to its
		// listener before the client is closed.
		if (mAsyncOperation != null)
		{
			mDisposeAfterAsync = true;
		}
		else
		{
			dispose();
		}
	}

	private void dispose()
	{
		// From here on, public operations throw from checkNotDisposed, and pending callbacks find
		// a null listener or mDisposed set.
		mSetupDone = false;
		mDisposed = true;
		mPurchaseListener = null;
		mSetupListener = null;
		if (mBillingClient != null)
		{
			mBillingClient.endConnection();
			mBillingClient = null;
		}
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException
	{
		launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException
	{
		launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
	}

	/**
	 * Looks the product up in the store, then opens the store's purchase screen. The outcome comes
	 * back through onPurchasesUpdated. The developer payload is not carried: the billing library
	 * has no place for it.
	 */
	private void launchPurchaseFlow(final Activity act, final String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException
	{
		// Setup is checked before the lock is taken, so a failed check leaves no operation marked
		// as running.
		checkSetupDone("launchPurchaseFlow");
		flagStartAsync("launchPurchaseFlow");
		// Kept in a field because the outcome arrives later, in onPurchasesUpdated, not in this
		// callback.
		mPurchaseListener = listener;
		mPurchasingItemType = itemType;
		mRequestCode = requestCode;

		SkuDetailsParams params = SkuDetailsParams.newBuilder()
				.setSkusList(Collections.singletonList(sku)).setType(itemType).build();
		mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener()
		{
			@Override
			public void onSkuDetailsResponse(BillingResult billingResult, List<com.android.billingclient.api.SkuDetails> detailsList)
			{
				// No listener means the flow has already ended or the helper was disposed, so
				// there is no one to report to.
				if (mPurchaseListener == null)
				{
					return;
				}
				int response = billingResult.getResponseCode();
				// An OK reply with no details means the store does not know the product. That case
				// is reported as ITEM_UNAVAILABLE; a non-OK code such as SERVICE_UNAVAILABLE is
				// passed on unchanged.
				if (response != BillingClient.BillingResponseCode.OK || detailsList == null || detailsList.isEmpty())
				{
					endPurchaseFlow(new IabResult(response == BillingClient.BillingResponseCode.OK
							? BillingClient.BillingResponseCode.ITEM_UNAVAILABLE : response, "Unable to buy item " + sku), null);
					return;
				}
				// Only one sku was asked for, so only the first entry is used.
				BillingResult launch = mBillingClient.launchBillingFlow(act,
						BillingFlowParams.newBuilder().setSkuDetails(detailsList.get(0)).build());
				// On OK the flow stays open; the lock and the listener are held until
				// onPurchasesUpdated.
				if (launch.getResponseCode() != BillingClient.BillingResponseCode.OK)
				{
					endPurchaseFlow(new IabResult(launch.getResponseCode(), "Unable to buy item " + sku), null);
				}
			}
		});
	}

	/**
	 * The outcome of the open purchase flow. A purchase is handed on only when its signature is
	 * good; a forged one turns any answer into a verification failure, and a pending one is not
	 * reported as bought.
	 */
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<com.android.billingclient.api.Purchase> purchases)
	{
		// Updates that arrive while no flow is open are ignored.
		if (mPurchaseListener == null)
		{
			return;
		}
		int response = billingResult.getResponseCode();
		Purchase purchase = null;
		boolean paid = false;
		if (purchases != null && !purchases.isEmpty())
		{
			com.android.billingclient.api.Purchase bought = purchases.get(0);
			// A pending purchase leaves paid false.
			paid = bought.getPurchaseState() == com.android.billingclient.api.Purchase.PurchaseState.PURCHASED;
			try
			{
				// The raw JSON and signature are kept so verifyPurchase can check them.
				purchase = new Purchase(mPurchasingItemType, bought.getOriginalJson(), bought.getSignature());
			}
			catch (JSONException e)
			{
				endPurchaseFlow(new IabResult(BillingClient.BillingResponseCode.ERROR, "Failed to parse purchase data."), null);
				return;
			}
		}

		// The order matters. Verification comes first, so a forged purchase is never passed on,
		// even with a cancel code. Then come cancel, pending and other failures. Example: OK with
		// one pending purchase gives -1012 with the purchase; OK with no purchases gives ERROR and
		// null.
		if (purchase != null && !verifyPurchase(purchase))
		{
			endPurchaseFlow(new IabResult(IABHELPER_VERIFICATION_FAILED,
					"Signature verification failed for sku " + purchase.getSku()), null);
		}
		else if (response == BillingClient.BillingResponseCode.USER_CANCELED)
		{
			endPurchaseFlow(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), purchase);
		}
		else if (purchase != null && !paid)
		{
			endPurchaseFlow(new IabResult(IABHELPER_PURCHASE_PENDING, "Purchase is pending."), purchase);
		}
		else if (response != BillingClient.BillingResponseCode.OK || purchase == null)
		{
			endPurchaseFlow(new IabResult(response == BillingClient.BillingResponseCode.OK
					? BillingClient.BillingResponseCode.ERROR : response, "Problem purchasing item."), purchase);
		}
		else
		{
			endPurchaseFlow(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		}
	}

	private void endPurchaseFlow(IabResult result, Purchase purchase)
	{
		// The listener is cleared and the lock released before the call, so the listener can start
		// another operation, such as a consume, without IabAsyncInProgressException.
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		flagEndAsync();
		if (listener != null)
		{
			listener.onIabPurchaseFinished(result, purchase);
		}
	}

	/**
	 * The Play Billing library returns purchase results through onPurchasesUpdated, not through
	 * the activity; this only tells whether the result belongs to this helper's open purchase flow.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// True only while a flow is open and the request code matches.
		return mPurchaseListener != null && requestCode == mRequestCode;
	}

	/**
	 * Queries the owned products, and the owned subscriptions when the store supports them, then
	 * (if asked) the details of the owned products and of the extra ones given.
	 */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus,
			final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException
	{
		checkSetupDone("queryInventory");
		flagStartAsync("refresh inventory");
		final Inventory inventory = new Inventory();
		// Subscription support is checked once. When it is missing, both owned subscriptions and
		// subscription details are skipped.
		final boolean subscriptions = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
				.getResponseCode() == BillingClient.BillingResponseCode.OK;
		// Owned purchases are read synchronously; only the details queries below are asynchronous.
		IabResult result = queryPurchases(inventory, ITEM_TYPE_INAPP);
		// A failed in-app query skips subscriptions and becomes the final result.
		if (result.isSuccess() && subscriptions)
		{
			result = queryPurchases(inventory, ITEM_TYPE_SUBS);
		}
		// On failure, or when no details are wanted, the query ends now with just the owned
		// purchases.
		if (result.isFailure() || !querySkuDetails)
		{
			endQueryInventory(result, inventory, listener);
			return;
		}
		final IabResult done = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
		// Chain: in-app details, then subscription details, then the end. Each Runnable runs only
		// after its query succeeds; a failed query ends the chain inside querySkuDetails.
		querySkuDetails(inventory, ITEM_TYPE_INAPP, skusToQuery(inventory, ITEM_TYPE_INAPP, moreItemSkus), new Runnable()
		{
			@Override
			public void run()
			{
				List<String> subsSkus = skusToQuery(inventory, ITEM_TYPE_SUBS, moreSubsSkus);
				// Subscription details are skipped when subscriptions are unsupported or there are
				// no owned or extra subscription skus.
				if (!subscriptions || subsSkus.isEmpty())
				{
					endQueryInventory(done, inventory, listener);
					return;
				}
				querySkuDetails(inventory, ITEM_TYPE_SUBS, subsSkus, new Runnable()
				{
					@Override
					public void run()
					{
						endQueryInventory(done, inventory, listener);
					}
				}, listener);
			}
		}, listener);
	}

	/** The owned products of the type, then the extra products asked for, each once. */
	private static List<String> skusToQuery(Inventory inventory, String itemType, List<String> more)
	{
		// Owned skus of the type come first, then the extra ones, with the contains check keeping
		// each only once. Example: owned inapp a and subs b, with more [a, c], gives [a, c] for
		// INAPP.
		List<String> skus = new ArrayList<String>();
		for (Purchase purchase : inventory.getAllPurchases())
		{
			if (itemType.equals(purchase.getItemType()) && !skus.contains(purchase.getSku()))
			{
				skus.add(purchase.getSku());
			}
		}
		if (more != null)
		{
			for (String sku : more)
			{
				if (!skus.contains(sku))
				{
					skus.add(sku);
				}
			}
		}
		return skus;
	}

	private void querySkuDetails(final Inventory inventory, String itemType, List<String> skus, final Runnable then,
			final QueryInventoryFinishedListener listener)
	{
		SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(itemType).build();
		mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener()
		{
			@Override
			public void onSkuDetailsResponse(BillingResult billingResult, List<com.android.billingclient.api.SkuDetails> detailsList)
			{
				// A failed details query ends the whole inventory query with its code, and the
				// next step never runs.
				if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
				{
					endQueryInventory(new IabResult(billingResult.getResponseCode(),
							"Error refreshing inventory (querying prices of items)."), inventory, listener);
					return;
				}
				if (detailsList != null)
				{
					for (com.android.billingclient.api.SkuDetails details : detailsList)
					{
						try
						{
							inventory.addSkuDetails(new SkuDetails(details.getOriginalJson()));
						}
						catch (JSONException e)
						{
							// An unreadable entry is logged and skipped; the other entries are
							// still added.
							logError("Bad SKU details: " + details.getOriginalJson());
						}
					}
				}
				// Continues the chain on the library's callback thread.
				then.run();
			}
		});
	}

	/** Adds the owned purchases of the type that are paid and pass the signature check. */
	private IabResult queryPurchases(Inventory inventory, String itemType)
	{
		com.android.billingclient.api.Purchase.PurchasesResult owned = mBillingClient.queryPurchases(itemType);
		if (owned.getResponseCode() != BillingClient.BillingResponseCode.OK)
		{
			return new IabResult(owned.getResponseCode(), "Error refreshing inventory (querying owned items).");
		}
		if (owned.getPurchasesList() != null)
		{
			for (com.android.billingclient.api.Purchase item : owned.getPurchasesList())
			{
				try
				{
					Purchase purchase = new Purchase(itemType, item.getOriginalJson(), item.getSignature());
					// A purchase whose signature fails is logged and left out. A pending purchase
					// that passes the check is left out without a log.
					if (!verifyPurchase(purchase))
					{
						logError("Purchase signature verification FAILED for sku " + purchase.getSku() + ". Not adding item.");
					}
					else if (item.getPurchaseState() == com.android.billingclient.api.Purchase.PurchaseState.PURCHASED)
					{
						inventory.addPurchase(purchase);
					}
				}
				catch (JSONException e)
				{
					logError("Bad purchase data: " + item.getOriginalJson());
				}
			}
		}
		// Reported as success even when some entries were left out.
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Owned items refreshed.");
	}

	private void endQueryInventory(IabResult result, Inventory inventory, QueryInventoryFinishedListener listener)
	{
		flagEndAsync();
		// The lock is released even after dispose, but the listener is then not called.
		if (!mDisposed && listener != null)
		{
			listener.onQueryInventoryFinished(result, inventory);
		}
	}

	/**
	 * Acknowledges a paid purchase that is kept (a non-consumable or a subscription), unless the
	 * store already has; the store refunds one left unacknowledged.
	 */
	public void acknowledgeAsync(final Purchase purchase)
	{
		// Does nothing after dispose or when the purchase JSON already says acknowledged. It does
		// not take the lock, so it can run alongside another operation, and its result is only
		// logged.
		if (mBillingClient == null || purchase.isAcknowledged())
		{
			return;
		}
		AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getToken()).build();
		mBillingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener()
		{
			@Override
			public void onAcknowledgePurchaseResponse(BillingResult billingResult)
			{
				logDebug("Acknowledged sku " + purchase.getSku() + ": " + billingResult.getResponseCode());
			}
		});
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) throws IabAsyncInProgressException
	{
		checkSetupDone("consume");
		flagStartAsync("consume");
		// The single-purchase form runs the same chain with a list of one.
		consumeNext(Collections.singletonList(purchase), new ArrayList<IabResult>(), listener, null);
	}

	public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) throws IabAsyncInProgressException
	{
		checkSetupDone("consume");
		flagStartAsync("consume");
		consumeNext(purchases, new ArrayList<IabResult>(), null, listener);
	}

	/** Consumes the purchases one after another, then tells the listener every result. */
	private void consumeNext(final List<Purchase> purchases, final List<IabResult> results,
			final OnConsumeFinishedListener single, final OnConsumeMultiFinishedListener multi)
	{
		// The results list also serves as the index: its size is the position of the next
		// purchase. Example: with 3 purchases and 2 results, purchases.get(2) is consumed next. An
		// empty list ends at once with empty lists.
		if (results.size() == purchases.size())
		{
			flagEndAsync();
			if (mDisposed)
			{
				return;
			}
			if (single != null)
			{
				single.onConsumeFinished(purchases.get(0), results.get(0));
			}
			if (multi != null)
			{
				multi.onConsumeMultiFinished(purchases, results);
			}
			return;
		}
		// Each consume starts from the previous one's callback, so the results stay in purchase
		// order.
		final Purchase purchase = purchases.get(results.size());
		ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getToken()).build();
		mBillingClient.consumeAsync(params, new ConsumeResponseListener()
		{
			@Override
			public void onConsumeResponse(BillingResult billingResult, String token)
			{
				int response = billingResult.getResponseCode();
				// A failed consume is recorded and the chain goes on; there is no early stop.
				results.add(new IabResult(response, response == BillingClient.BillingResponseCode.OK
						? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku()));
				consumeNext(purchases, results, single, multi);
			}
		});
	}

	/** Checks the purchase data against its signature with the app's public key (SHA1withRSA). */
	private boolean verifyPurchase(Purchase purchase)
	{
		// A missing key or signature counts as a failed verification.
		if (mSignatureBase64 == null || mSignatureBase64.isEmpty()
				|| purchase.getSignature() == null || purchase.getSignature().isEmpty())
		{
			return false;
		}
		try
		{
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initVerify(key);
			// The signature is checked over the UTF-8 bytes of the original JSON.
			signature.update(purchase.getOriginalJson().getBytes("UTF-8"));
			return signature.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
		}
		catch (Exception e)
		{
			logError("Signature verification failed: " + e);
			return false;
		}
	}

	private void checkNotDisposed()
	{
		if (mDisposed)
		{
			throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
		}
	}

	private void checkSetupDone(String operation)
	{
		checkNotDisposed();
		if (!mSetupDone)
		{
			logError("Illegal state for operation (" + operation + "): IAB helper is not set up.");
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	private void flagStartAsync(String operation) throws IabAsyncInProgressException
	{
		if (mAsyncOperation != null)
		{
			throw new IabAsyncInProgressException("Can't start async operation (" + operation
					+ ") because another async operation (" + mAsyncOperation + ") is in progress.");
		}
		mAsyncOperation = operation;
		logDebug("Starting async operation: " + operation);
	}

	private void flagEndAsync()
	{
		logDebug("Ending async operation: " + mAsyncOperation);
		mAsyncOperation = null;
		// A deferred dispose runs only after the lock is released.
		if (mDisposeAfterAsync)
		{
			mDisposeAfterAsync = false;
			dispose();
		}
	}

	private void logDebug(String message)
	{
		if (mDebugLog)
		{
			Log.d(TAG, message);
		}
	}

	private void logError(String message)
	{
		// Errors are always logged; debug messages only when enabled.
		Log.e(TAG, "In-app billing error: " + message);
	}
}

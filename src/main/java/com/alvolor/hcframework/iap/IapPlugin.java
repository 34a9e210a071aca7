/*
 * Connects the Google Play Billing client to a Unity-side receiver object through one shared
 * instance that static entry points drive. initBilling must run first: it stores the SKU lists and
 * starts the connection, and once connected the instance loads SKU details and prices and replays
 * existing purchases. Each purchase is consumed if its first SKU is in the consumable list and
 * acknowledged otherwise. Responses pair back to purchases through consumeItems (by token) or the
 * acknowledge queue (by order), and acknowledged items land in ownedItems, which restore reads.
 * Every outcome is serialized to JSON and sent to the receiver object; onActivityDestroy ends the
 * connection so a later initBilling builds a fresh instance.
 */
package com.alvolor.hcframework.iap;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.alvolor.hcframework.utils.Utilities;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements all four listener interfaces so the single instance is passed as the callback for SKU
 * queries, purchase updates, consumption and acknowledgement.
 */
public class IapPlugin implements SkuDetailsResponseListener, PurchasesUpdatedListener, ConsumeResponseListener, AcknowledgePurchaseResponseListener
{
    /**
     * Null until initBilling and again after onActivityDestroy; every static entry point checks it
     * before touching instance state.
     */
    private static IapPlugin sInstance;
    /**
     * consumeAsync sends the consume request only while this is true; when false the token is
     * still stored in consumeItems but no consume response would arrive.
     */
    private static final boolean IS_AUTO_ACKNOWLEDGE_PURCHASE = true;

    private static final String TAG = "HCFramework";
    private static final String UNITY_RECEIVER_OBJECT_NAME = "HCFrameworkReceiver";

    private Activity unityActivity;
    private BillingClient billingClient;
    /**
     * Empty arrays by default so isConsumable and the price loops work before initialize assigns
     * real lists.
     */
    private String[] consumableSkuList = new String[0];
    private String[] nonConsumableSkuList = new String[0];

    //Current step
    enum StepEnum { Null, Buy, AcknowledgePurchase, CheckConsume }
    /**
     * Set to Buy before purchases are processed, to AcknowledgePurchase while an acknowledgement
     * is sent, and back to Null by consume and acknowledge responses and by startConnection;
     * acknowledgePurchase does nothing while it is Null.
     */
    private StepEnum currentStep = StepEnum.Null;

    //IAP properties
    private Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    /**
     * Keyed by the purchase's first SKU; filled from acknowledged purchases and read by restore,
     * consumeOwnerItem and getOwnerPurchase.
     */
    private Map<String, Purchase> ownedItems = new HashMap<>();
    /**
     * The acknowledge response carries no token, so each response takes the oldest queued
     * purchase; pairing is correct only if responses return in request order.
     */
    private Queue<Purchase> acknowledgeQueueItems = new ArrayDeque<>();
    /**
     * Keyed by purchase token because onConsumeResponse receives only the token; entries are
     * removed when matched.
     */
    private Map<String, Purchase> consumeItems = new HashMap<>();
    /**
     * Prices in micros as returned by getPriceAmountMicros; getLocalizedPrice divides them into
     * currency units.
     */
    private Map<String, Long> localizedPrices = new HashMap<>();
    private Map<String, String> localizedPricesText = new HashMap<>();
    /**
     * Stays "USD" until SKU details arrive, then holds the currency of the last SKU found in the
     * query response.
     */
    private String currencyCode = "USD";

    /**
     * Takes comma-separated SKU lists; only the first call creates the instance, later calls are
     * ignored until onActivityDestroy. split with limit -1 keeps empty entries, so "a,b," gives
     * ["a","b",""] and an empty string gives [""], which queryInventory detects.
     */
    public static void initBilling(String consumableSkuList, String nonConsumableSkuList)
    {
        if (sInstance == null)
        {
            sInstance = new IapPlugin();
            String[] loadedConsumableSkuList = consumableSkuList.split(",", -1);
            String[] loadedNonConsumableSkuList = nonConsumableSkuList.split(",", -1);
            sInstance.initialize(loadedConsumableSkuList, loadedNonConsumableSkuList);
        }
    }

    /**
     * True only when an instance exists, its client was created and the client reports a live
     * connection.
     */
    public static boolean isReady()
    {
        if (sInstance == null) return false;
        if (sInstance.billingClient == null) return false;
        if (!sInstance.billingClient.isReady()) return false;
        return true;
    }

    /**
     * Rejections report through the static onTransactionFailed with text only, so the JSON carries
     * just an Error field. An owned product is reported as restored instead of being bought again;
     * otherwise the outcome arrives later in onPurchasesUpdated.
     */
    public static void buyProduct(String productId)
    {
        if (!isReady())
        {
            Log.e(TAG, "Buy product failed! Billing client not ready! productId=" + productId);
            onTransactionFailed(null, null, "Billing client not ready");
            return;
        }
        if (sInstance.skuDetailsMap.size() == 0)
        {
            Log.e(TAG, "Buy product failed! SKU details not ready! productId=" + productId);
            onTransactionFailed(null, null, "SKU details not ready");
            return;
        }
        if (!sInstance.skuDetailsMap.containsKey(productId))
        {
            Log.e(TAG, "Buy product failed! Can not find product! productId=" + productId);
            onTransactionFailed(null, null, "Can not find product");
            return;
        }
        if (!restore(productId))
        {
            Log.d(TAG, "buyProduct: productId=" + productId);
            // Marks a purchase in progress so acknowledgePurchase will not skip the resulting
            // purchase.
            sInstance.currentStep = StepEnum.Buy;

            SkuDetails skuDetails = sInstance.skuDetailsMap.get(productId);
            BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
            sInstance.billingClient.launchBillingFlow(sInstance.unityActivity, flowParams);
        }
    }

    /**
     * Returns true and sends OnTransactionRestored with the stored purchase when the SKU is in
     * ownedItems; the billing result is null, so the JSON has no Error field.
     */
    public static boolean restore(String productId)
    {
        Log.d(TAG, "restore: productId=" + productId);
        if (sInstance != null && sInstance.isProductOwned(productId))
        {
            Log.d(TAG, "Product already owned: " + productId);
            sInstance.onTransactionRestored(sInstance.getOwnerPurchase(productId), null);
            return true;
        }
        return false;
    }

    /**
     * Converts micros to currency units, e.g. 1990000 / 1E6 = 1.99; returns -1 when no price is
     * known for the SKU.
     */
    public static double getLocalizedPrice(String productId)
    {
        if (sInstance != null && sInstance.localizedPrices.containsKey(productId))
        {
            return sInstance.localizedPrices.get(productId) / 1E6;
        }
        return -1;
    }

    /**
     * Returns the formatted price string from the SKU details, or "none" when it is unknown.
     */
    public static String getLocalizedPriceText(String productId)
    {
        if (sInstance != null && sInstance.localizedPricesText.containsKey(productId))
        {
            return sInstance.localizedPricesText.get(productId);
        }
        return "none";
    }

    public static String getPriceCurrencyCode()
    {
        return (sInstance != null) ? sInstance.currencyCode : "USD";
    }

    /**
     * Ends the billing connection and drops the instance; pending callbacks then see a null
     * billingClient and return early.
     */
    public static void onActivityDestroy()
    {
        if (sInstance == null) return;

        if (sInstance.billingClient != null)
        {
            sInstance.billingClient.endConnection();
            sInstance.billingClient = null;
        }
        sInstance = null;
    }

    /**
     * Consumes a recorded purchase; ownedItems keeps the entry until onConsumeResponse succeeds
     * and removes it.
     */
    public static void consumeOwnerItem(String sku)
    {
        if (sInstance != null && sInstance.ownedItems.containsKey(sku))
        {
            Purchase purchase = sInstance.ownedItems.get(sku);
            if (purchase != null)
            {
                sInstance.consumeAsync(purchase);
            }
        }
    }

    /**
     * consumeAsync only records the token and sends the request, and ownedItems is changed later
     * in onConsumeResponse, so iterating its key set here does not see removals from this loop.
     */
    public static void consumeOwnerItems()
    {
        if (sInstance == null) return;
        Iterator<String> iterator = sInstance.ownedItems.keySet().iterator();

        while (iterator.hasNext())
        {
            String sku = iterator.next();
            consumeOwnerItem(sku);
        }
    }

    //Initialize
    private void initialize(String[] consumableSkuList, String[] nonConsumableSkuList)
    {
        // Stored before connecting because queryInventory and isConsumable read these lists from
        // the connection callback.
        this.consumableSkuList = consumableSkuList;
        this.nonConsumableSkuList = nonConsumableSkuList;
        Log.i(TAG, "Initialize consumable: " + consumableSkuList.length);
        Log.i(TAG, "Initialize non consumable: " + nonConsumableSkuList.length);

        //Create billing client
        unityActivity = Utilities.getInstance().getUnityActivity();
        // Without an activity no client is built, so isReady stays false and every purchase call
        // is rejected.
        if (unityActivity != null)
        {
            //Create client
            billingClient = BillingClient.newBuilder(unityActivity).setListener(this).enablePendingPurchases().build();

            //Start connection then query
            if (startConnection())
            {
                //Query all details
                queryInventory();

                //Restore purchase
                queryPurchases();
            }
        }
    }

    /**
     * Returns true only when already connected; otherwise starts an asynchronous connection and
     * returns false, and onBillingSetupFinished then runs queryInventory and queryPurchases.
     * Callers run their work directly only on true.
     */
    private boolean startConnection()
    {
        if (isReady()) return true;

        Log.d(TAG, "IAP start connection...");
        // Resets the step so no acknowledgement proceeds until a purchase batch marks Buy again.
        currentStep = StepEnum.Null;

        billingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult)
            {
                Log.d(TAG, "IAP connection finished.");
                // A failed setup is only logged; no retry is scheduled on this path.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                {
                    complain("Problem connection in-app billing: " + billingResult.getDebugMessage());
                    return;
                }
                // onActivityDestroy may have cleared the client while the connection was being set
                // up.
                if (billingClient == null) return;

                //Query all details
                queryInventory();

                //Restore owned items
                queryPurchases();
            }

            @Override
            public void onBillingServiceDisconnected()
            {
                // A new Timer per disconnect; the task cancels its own timer after one attempt, so
                // each timer fires once, 20000 ms (20 seconds) later.
                Timer timer = new Timer();

                //Retry the connection after a delay
                timer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        // Skipped if the activity was destroyed during the delay.
                        if (billingClient != null) startConnection();
                        timer.cancel();
                    }
                }, 20000);
            }
        });

        return false;
    }

    private void queryInventory()
    {
        // Built as a Runnable so the request only runs once startConnection confirms a live
        // connection.
        Runnable queryRequest = () -> {
            if (billingClient == null) return;

            //SKU details params
            List<String> skuList = new ArrayList<>();
            // Only element 0 is checked, which catches the single empty entry that splitting an
            // empty string yields.
            if (consumableSkuList.length > 0 && !consumableSkuList[0].isEmpty())
            {
                skuList.addAll(Arrays.asList(consumableSkuList));
            }
            if (nonConsumableSkuList.length > 0 && !nonConsumableSkuList[0].isEmpty())
            {
                skuList.addAll(Arrays.asList(nonConsumableSkuList));
            }
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            // Both lists are queried as one-time in-app products, not subscriptions.
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

            //Query sku details
            billingClient.querySkuDetailsAsync(params.build(), this);
        };

        if (startConnection())
        {
            queryRequest.run();
        }
    }

    /**
     * Rebuilds every lookup map from scratch; SKUs absent from the response get no entry, so
     * buyProduct rejects them and the price getters return -1 and "none".
     */
    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList)
    {
        Log.d(TAG, "Query sku details finished.");
        if (billingClient == null) return;

        int responseCode = billingResult.getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK)
        {
            complain("Failed to query all sku details: " + billingResult.getDebugMessage());
            return;
        }
        skuDetailsMap.clear();
        for (SkuDetails skuDetails : skuDetailsList)
        {
            skuDetailsMap.put(skuDetails.getSku(), skuDetails);
        }

        localizedPrices.clear();
        localizedPricesText.clear();
        // Non-consumables are copied first and consumables second, so currencyCode ends with a
        // consumable's currency when any was found.
        for (String sku : nonConsumableSkuList)
        {
            if (skuDetailsMap.containsKey(sku))
            {
                SkuDetails skuDetails = skuDetailsMap.get(sku);
                localizedPrices.put(sku, skuDetails.getPriceAmountMicros());
                localizedPricesText.put(sku, skuDetails.getPrice());
                currencyCode = skuDetails.getPriceCurrencyCode();
            }
        }
        for (String sku : consumableSkuList)
        {
            if (skuDetailsMap.containsKey(sku))
            {
                SkuDetails skuDetails = skuDetailsMap.get(sku);
                localizedPrices.put(sku, skuDetails.getPriceAmountMicros());
                localizedPricesText.put(sku, skuDetails.getPrice());
                currencyCode = skuDetails.getPriceCurrencyCode();
            }
        }
    }

    /**
     * Replays purchases the store already holds. If not connected it only starts a connection,
     * whose setup callback calls this method again.
     */
    private void queryPurchases()
    {
        if (billingClient == null) return;
        if (!billingClient.isReady())
        {
            startConnection();
            return;
        }

        // Cleared before querying, so a failed or empty query leaves both maps empty.
        ownedItems.clear();
        consumeItems.clear();

        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        int responseCode = purchasesResult.getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) return;

        List<Purchase> purchases = purchasesResult.getPurchasesList();
        if (purchases == null || purchases.size() == 0) return;

        // Marks a batch in progress so acknowledgePurchase does not skip these purchases.
        currentStep = StepEnum.Buy;
        for (Purchase purchase : purchases)
        {
            // Pending and other states are ignored here; only completed purchases are consumed,
            // acknowledged or recorded.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
            {
                // Only the first SKU of a purchase decides how it is handled.
                if (isConsumable(purchase.getSkus().get(0)))
                {
                    consumeAsync(purchase);
                }
                else if (!purchase.isAcknowledged())
                {
                    acknowledgePurchase(purchase);
                }
                else
                {
                    // Already-acknowledged non-consumables are recorded directly; unacknowledged
                    // ones are recorded once their acknowledge response succeeds.
                    ownedItems.put(purchase.getSkus().get(0), purchase);
                }
            }
        }
    }

    /**
     * Receives the result of launchBillingFlow. On OK each purchase is handled; on any other code
     * only the first purchase, if any, is reported.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
    {
        if (billingResult == null) return;

        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK)
        {
            if (purchases != null)
            {
                currentStep = StepEnum.Buy;
                for (Purchase purchase : purchases)
                {
                    handleUpdatedPurchase(purchase);
                }
            }
        }
        else
        {
            Purchase purchase = (purchases != null && purchases.size() > 0) ? purchases.get(0) : null;
            if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED)
            {
                onTransactionCancelled(purchase, billingResult);
            }
            else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
            {
                //restore here
                onTransactionRestored(purchase, billingResult);
            }
            else
            {
                complain("Error purchasing [" + responseCode + "]:" + billingResult.getDebugMessage());
                onTransactionFailed(purchase, billingResult);
            }
        }
    }

    /**
     * Completed purchases are consumed or acknowledged; one already acknowledged and
     * non-consumable gets no action and no message here. Pending purchases are only logged and
     * wait for a later update.
     */
    private void handleUpdatedPurchase(Purchase purchase)
    {
        int purchaseState = purchase.getPurchaseState();
        if (purchaseState == Purchase.PurchaseState.PURCHASED)
        {
            //Consume or acknowledge the purchase
            if (isConsumable(purchase.getSkus().get(0)))
            {
                consumeAsync(purchase);
            }
            else if (!purchase.isAcknowledged())
            {
                acknowledgePurchase(purchase);
            }
        }
        else if (purchaseState == Purchase.PurchaseState.PENDING)
        {
            Log.w(TAG, "Purchase pending: sku=" + purchase.getSkus().get(0));
        }
    }

    private void consumeAsync(Purchase purchase)
    {
        if (billingClient == null) return;

        String productId = purchase.getSkus().get(0);
        String purchaseToken = purchase.getPurchaseToken();

        // Stored before the request so onConsumeResponse can find the purchase by its token.
        consumeItems.put(purchaseToken, purchase);
        Log.d(TAG, "Consume async start: productId=" + productId);
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
        if (IS_AUTO_ACKNOWLEDGE_PURCHASE)
        {
            billingClient.consumeAsync(consumeParams, this);
        }
    }

    /**
     * The token lookup also removes the entry. An unknown token gives a null purchase and an empty
     * productId, so the JSON sent has no purchase fields.
     */
    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken)
    {
        Log.d(TAG, "Consumption finished. purchaseToken=" + purchaseToken + ",result=" + billingResult.getDebugMessage());
        if (billingClient == null) return;
        currentStep = StepEnum.Null;

        Purchase purchase = getConsumePurchase(purchaseToken);
        String productId = (purchase != null) ? purchase.getSkus().get(0) : "";

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
        {
            Log.d(TAG, "Consumption successful. productId=" + productId);
            // Removed so restore no longer reports a consumed item as owned.
            ownedItems.remove(productId);

            onTransactionComplete(purchase, billingResult);
        }
        else
        {
            complain("Error while consuming: productId=" + productId + ",result=" +billingResult.getDebugMessage());
            onTransactionFailed(purchase, billingResult);
        }
        Log.d(TAG, "End consumption flow.");
    }

    /**
     * Returns without acknowledging while currentStep is Null; both purchase loops set Buy before
     * calling it.
     */
    private void acknowledgePurchase(Purchase purchase)
    {
        if (billingClient == null) return;
        if (currentStep == StepEnum.Null) return;

        String productId = purchase.getSkus().get(0);
        String purchaseToken = purchase.getPurchaseToken();

        Log.d(TAG, "Acknowledge purchase start: productId=" + productId);
        currentStep = StepEnum.AcknowledgePurchase;
        // Queued before the request so the response handler can poll it in order.
        acknowledgeQueueItems.offer(purchase);

        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
        billingClient.acknowledgePurchase(params, this);
    }

    /**
     * Takes the oldest queued purchase as the one acknowledged. On success it is recorded in
     * ownedItems unless the SKU is already there, in which case the earlier purchase is kept, and
     * OnTransactionComplete is sent either way.
     */
    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult)
    {
        Log.d(TAG, "Acknowledge finished. result=" + billingResult.getDebugMessage());
        if (billingClient == null) return;
        currentStep = StepEnum.Null;

        Purchase purchase = acknowledgeQueueItems.poll();
        String productId = (purchase != null) ? purchase.getSkus().get(0) : "";

        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK)
        {
            Log.d(TAG, "Acknowledge successful. productId=" + productId);
            if (!isProductOwned(productId))
            {
                ownedItems.put(productId, purchase);
            }

            onTransactionComplete(purchase, billingResult);
        }
        else
        {
            complain("Error while acknowledge: responseCode=" + responseCode + ",productId=" + productId + ",result=" + billingResult.getDebugMessage());
            onTransactionFailed(purchase, billingResult);
        }
        Log.d(TAG, "End acknowledge flow.");
    }

    /**
     * Exact, case-sensitive linear match against the consumable list; any SKU not listed is
     * treated as non-consumable.
     */
    private boolean isConsumable(String sku)
    {
        for (String consumableSku : consumableSkuList)
        {
            if (consumableSku.equals(sku)) return true;
        }
        return false;
    }

    private boolean isProductOwned(String sku)
    {
        return ownedItems.containsKey(sku);
    }

    private Purchase getOwnerPurchase(String sku)
    {
        if (ownedItems.containsKey(sku))
        {
            Purchase purchase =  ownedItems.get(sku);
            return purchase;
        }
        return null;
    }

    /**
     * Removes the entry on lookup, so each token is matched and reported at most once.
     */
    private Purchase getConsumePurchase(String token)
    {
        if (consumeItems.containsKey(token))
        {
            Purchase purchase = consumeItems.get(token);
            consumeItems.remove(token);
            return purchase;
        }
        return null;
    }

    void complain(String message)
    {
        Log.w(TAG, message);
    }

    //Callbacks
    private void onTransactionRestored(Purchase purchase, BillingResult billingResult)
    {
        // Each outcome callback builds the same JSON and sends it to the receiver object under a
        // method name matching the outcome.
        String response = getResponseFromPurchase(purchase, billingResult);
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnTransactionRestored", response);
        Log.d(TAG, "IAP RESTORE: " + response);
    }

    private void onTransactionCancelled(Purchase purchase, BillingResult billingResult)
    {
        String response = getResponseFromPurchase(purchase, billingResult);
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnTransactionCancelled", response);
        Log.d(TAG, "IAP CANCELLED: " + response);
    }

    private void onTransactionFailed(Purchase purchase, BillingResult billingResult)
    {
        onTransactionFailed(purchase, billingResult, null);
    }

    /**
     * Static so the static entry points can report failures with only an error text and no
     * purchase.
     */
    private static void onTransactionFailed(Purchase purchase, BillingResult billingResult, String error)
    {
        String response = getResponseFromPurchase(purchase, billingResult, error);
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnTransactionFailed", response);
        Log.d(TAG, "IAP FAILED: " + response);
    }

    /**
     * Sent after a successful consume or acknowledge.
     */
    private void onTransactionComplete(Purchase purchase, BillingResult billingResult)
    {
        String response = getResponseFromPurchase(purchase, billingResult);
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnTransactionComplete", response);
        Log.d(TAG, "IAP COMPLETE: " + response);
    }

    //Convert purchase to JSON string
    private String getResponseFromPurchase(Purchase purchase, BillingResult billingResult)
    {
        return getResponseFromPurchase(purchase, billingResult, null);
    }

    /**
     * Adds the purchase fields and, when a price is known, the localized price and currency. A
     * billing error other than OK or ITEM_ALREADY_OWNED adds Error, and an explicit error text
     * replaces it. For example, a missing product gives {"Error":"Can not find product"}.
     */
    private static String getResponseFromPurchase(Purchase purchase, BillingResult billingResult, String error)
    {
        JSONObject json = new JSONObject();
        try
        {
            if (purchase != null)
            {
                json.put("OrderID", purchase.getOrderId());
                json.put("PackageName", purchase.getPackageName());
                json.put("SkuID", purchase.getSkus().get(0));
                json.put("PurchaseTime", purchase.getPurchaseTime());
                json.put("PurchaseState", purchase.getPurchaseState());
                json.put("DeveloperPayload", purchase.getDeveloperPayload());
                json.put("Signature", purchase.getSignature());
                json.put("PurchaseToken", purchase.getPurchaseToken());
                json.put("Receipt", purchase.getOriginalJson());

                if (sInstance.localizedPrices.containsKey(purchase.getSkus().get(0)))
                {
                    json.put("PriceLocalized", getLocalizedPrice(purchase.getSkus().get(0)));
                    json.put("PriceCurrencyCode", getPriceCurrencyCode());
                }
            }
            if (billingResult != null)
            {
                int responseCode = billingResult.getResponseCode();
                if (responseCode != BillingClient.BillingResponseCode.OK && responseCode != BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
                {
                    json.put("Error", billingResult.getDebugMessage());
                }
            }
            if (error != null)
            {
                json.put("Error", error);
            }
        }
        catch (JSONException e)
        {
            // On a JSON error the fields added so far are still returned.
            e.printStackTrace();
        }
        return json.toString();
    }
}

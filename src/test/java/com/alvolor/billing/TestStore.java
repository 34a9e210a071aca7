package com.alvolor.billing;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * A test's own stand-in for a connected Play Store, put in place of a plug-in's billing client by
 * the test. It is connected and answers OK to the calls that answer at once (features, billing
 * flow, owned purchases: those the test puts in it); it records what the code asks and keeps the
 * listeners of the calls that answer later, and the test answers through them with the library's
 * real objects.
 */
public class TestStore extends BillingClient {
    public final List<String> calls = new ArrayList<>();
    public final List<Purchase> owned = new ArrayList<>();
    public final List<Purchase> ownedSubs = new ArrayList<>();
    public SkuDetailsResponseListener skuListener;
    public ConsumeResponseListener consumeListener;
    private boolean ready = true;

    public static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage("code " + code).build();
    }

    /** Puts a new store in place of the owner's billing client field. */
    public static TestStore install(Object owner, String fieldName) throws Exception {
        TestStore store = new TestStore();
        Field field = owner.getClass().getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(owner, store);
        return store;
    }

    @Override public int getConnectionState() { return ready ? ConnectionState.CONNECTED : ConnectionState.CLOSED; }
    @Override public BillingResult isFeatureSupported(String feature) { return result(BillingResponseCode.OK); }
    @Override public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        calls.add("launchBillingFlow");
        return result(BillingResponseCode.OK);
    }
    @Override public Purchase.PurchasesResult queryPurchases(String type) {
        calls.add("queryPurchases " + type);
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), new ArrayList<>(SkuType.SUBS.equals(type) ? ownedSubs : owned));
    }
    @Override public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        calls.add("acknowledge " + params.getPurchaseToken());
    }
    @Override public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        calls.add("consume " + params.getPurchaseToken());
        consumeListener = listener;
    }
    @Override public void endConnection() { ready = false; calls.add("endConnection"); }
    @Override public void launchPriceChangeConfirmationFlow(Activity a, PriceChangeFlowParams p, PriceChangeConfirmationListener l) { }
    @Override public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener listener) { }
    @Override public void queryPurchasesAsync(String type, PurchasesResponseListener listener) { }
    @Override public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        calls.add("querySkuDetails " + params.getSkusList());
        skuListener = listener;
    }
    @Override public void startConnection(BillingClientStateListener listener) { }
    @Override public boolean isReady() { return ready; }
}

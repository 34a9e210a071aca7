/*
 * Covers the IAB-helper IapPlugin end to end. Each test builds the game activity and calls
 * initBilling with the test's public key and product lists. It then either leaves setup failing or
 * installs a TestStore as the helper's billing client and calls the helper's listeners by hand.
 * What the game hears is read from UnityPlayer.messages, whose last entry is the latest callback.
 * Order matters: after a buy, subscribe or consume the plug-in first asks for SKU details, so the
 * test answers with sendDetails before giving the purchase or consume result.
 */
package com.alvolor.unityplugins.iap;

import static com.alvolor.billing.TestStore.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.alvolor.billing.TestStore;
import com.alvolor.unity.CustomUnityPlayerActivity;
import com.alvolor.unityplugins.iap.util.IabHelper;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The store is not here: the real library answers BILLING_UNAVAILABLE. Where a job needs the
 * store, the test stands for it with a TestStore and answers through the helper's listeners, with
 * purchases signed by a key pair the test makes.
 */
@RunWith(RobolectricTestRunner.class)
public class IapPluginTest {
    /**
     * Both pairs are made once, at the first setup, and kept static. keys signs purchases that
     * verify against the public key given to initBilling; otherKeys makes signatures that do not.
     */
    private static KeyPair keys;
    private static KeyPair otherKeys;
    private ActivityController<CustomUnityPlayerActivity> game;

    @Before
    public void start() throws Exception {
        if (keys == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            keys = generator.generateKeyPair();
            otherKeys = generator.generateKeyPair();
        }
        // Clearing first keeps last() and the size checks limited to this test's callbacks.
        UnityPlayer.messages.clear();
        game = Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup();
        IapPlugin.initBilling(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP), "gems_10", "remove_ads,vip_month");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stop() {
        // storeBroadcastQueriesAgainUntilDestroyed destroys the activity itself, so here it is
        // destroyed only if still alive.
        if (!game.get().isDestroyed()) game.destroy();
    }

    /**
     * Reads the singleton sInstance and its private mHelper by reflection, because the tests call
     * the helper's billing callbacks directly.
     */
    private static IabHelper helper() throws Exception {
        Field instance = IapPlugin.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        Field helper = IapPlugin.class.getDeclaredField("mHelper");
        helper.setAccessible(true);
        return (IabHelper) helper.get(instance.get(null));
    }

    /** The store connects: setup finishes, and the plug-in's first inventory query reaches the store. */
    private static TestStore connect(Purchase... owned) throws Exception {
        // The helper and its mBillingClient field name are handed to TestStore.install; from then
        // on the helper's store requests show up in store.calls and its listeners on the store.
        TestStore store = TestStore.install(helper(), "mBillingClient");
        store.owned.addAll(Arrays.asList(owned));
        // Owned purchases are added before setup reports OK, so the inventory query that setup
        // starts sees them.
        helper().onBillingSetupFinished(result(BillingResponseCode.OK));
        // The startup inventory waits on SKU details, so answering them lets restored items reach
        // the game before connect returns.
        sendDetails(store);
        return store;
    }

    private static void sendDetails(TestStore store) throws Exception {
        // Only gems_10 and remove_ads get details. remove_ads has price_amount_micros 2990000, and
        // 2990000 / 1,000,000 gives the 2.99 the tests expect as its localized price.
        SkuDetails gems = new SkuDetails("{\"productId\":\"gems_10\",\"type\":\"inapp\",\"price\":\"0,99 €\","
                + "\"price_amount_micros\":990000,\"price_currency_code\":\"EUR\"}");
        SkuDetails removeAds = new SkuDetails("{\"productId\":\"remove_ads\",\"type\":\"inapp\",\"price\":\"2,99 €\","
                + "\"price_amount_micros\":2990000,\"price_currency_code\":\"EUR\"}");
        store.skuListener.onSkuDetailsResponse(result(BillingResponseCode.OK), Arrays.asList(gems, removeAds));
    }

    private static Purchase signed(KeyPair by, String sku, String token) throws Exception {
        // The default purchaseState is 0; the tests pass purchaseState 4 for purchases that must
        // be handled as pending.
        return signed(by, sku, token, "\"purchaseState\":0");
    }

    private static Purchase signed(KeyPair by, String sku, String token, String state) throws Exception {
        String json = "{\"orderId\":\"GPA.7\",\"packageName\":\"com.TryMyGames.DonutsDrift\",\"productId\":\"" + sku
                + "\",\"purchaseTime\":2000," + state + ",\"purchaseToken\":\"" + token + "\"}";
        // The signature covers the exact UTF-8 bytes of this JSON, and the Purchase carries the
        // same string, so verification sees what was signed.
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(by.getPrivate());
        signature.update(json.getBytes("UTF-8"));
        return new Purchase(json, Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
    }

    private static String last() {
        // Returns the latest message sent to the game; it throws if none was sent.
        return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
    }

    @Test
    public void withoutAStoreSetupFailsAndTheGameIsToldOnBuy() {
        // With no store, setup never completes. Buying then fails at once with the SKU and error
        // 0003, while subscribing fails with an empty payload.
        assertFalse(IapPlugin.IsHelperSetup());
        IapPlugin.checkConsumeProduct();
        IapPlugin.buyProduct("gems_10");
        assertTrue(last(), last().startsWith("UI.OnTransactionFailed(") && last().contains("\"SkuID\":\"gems_10\"")
                && last().contains("\"Error\":\"0003\""));
        IapPlugin.subscribeProduct("vip_month");
        assertEquals("UI.OnTransactionFailed({})", last());
    }

    @Test
    public void buyAndSubscribeReportEachOutcome() throws Exception {
        TestStore store = connect();
        assertTrue(IapPlugin.IsHelperSetup());

        IapPlugin.buyProduct("gems_10");
        // buyProduct first asks for the SKU's details, and launchBillingFlow follows only once
        // sendDetails answers.
        assertEquals("querySkuDetails [gems_10]", store.calls.get(store.calls.size() - 1));
        sendDetails(store);
        assertEquals("launchBillingFlow", store.calls.get(store.calls.size() - 1));
        helper().onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(signed(keys, "gems_10", "t1")));
        assertTrue(last(), last().startsWith("UI.OnTransactionComplete(") && last().contains("\"SkuID\":\"gems_10\"")
                && last().contains("\"ItemType\":\"inapp\"") && !last().contains("Error"));

        IapPlugin.buyProduct("gems_10");
        sendDetails(store);
        // The same SKU signed with otherKeys fails verification and is reported as failed with
        // response -1003 instead of complete.
        helper().onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(signed(otherKeys, "gems_10", "t2")));
        assertTrue(last(), last().startsWith("UI.OnTransactionFailed(") && last().contains("response: -1003"));

        IapPlugin.buyProduct("gems_10");
        sendDetails(store);
        // A user cancel is reported as OnTransactionCancel with response -1005.
        helper().onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        assertTrue(last(), last().startsWith("UI.OnTransactionCancel(") && last().contains("response: -1005"));

        IapPlugin.subscribeProduct("vip_month");
        sendDetails(store);
        // ITEM_ALREADY_OWNED for a subscription is reported as restored, with an empty payload.
        helper().onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null);
        assertEquals("UI.OnTransactionRestored({})", last());
    }

    @Test
    public void inventoryAtStartRestoresOwnedItemsAndKeepsPrices() throws Exception {
        // Of the two owned items, only the one signed with keys is restored. The other produces no
        // message, so exactly one message arrives.
        connect(signed(keys, "remove_ads", "t3"), signed(otherKeys, "gems_10", "forged"));
        assertEquals(1, UnityPlayer.messages.size());
        assertTrue(last(), last().startsWith("UI.OnTransactionRestored(") && last().contains("\"SkuID\":\"remove_ads\"")
                && last().contains("\"PriceLocalized\":2.99"));

        assertEquals(2.99, IapPlugin.GetLocalizedPrice("remove_ads"), 1e-9);
        // gems_10 has details but no verified purchase in this test, and GetLocalizedPrice returns
        // -1 for it.
        assertEquals(-1, IapPlugin.GetLocalizedPrice("gems_10"), 0);
        assertEquals("EUR", IapPlugin.GetPriceCurrencyCode());
        assertTrue(IapPlugin.Restore("remove_ads"));
        assertFalse(IapPlugin.Restore("gems_10"));

        // Buying an item that is already restored is answered as restored straight away, with no
        // store result needed.
        IapPlugin.buyProduct("remove_ads");
        assertTrue(last().startsWith("UI.OnTransactionRestored("));
        IapPlugin.restorePurchases();
        // restorePurchases answers by asking the game to show its restore popup.
        assertEquals("SYS_GameController.ShowRestorePopup()", last());
    }

    @Test
    public void pendingAndForgedPurchasesAreNeverBoughtOrRestored() throws Exception {
        // A pending item owned at startup sends nothing to the game and cannot be restored.
        TestStore store = connect(signed(keys, "remove_ads", "p1", "\"purchaseState\":4"));
        assertTrue(UnityPlayer.messages.isEmpty());
        assertFalse(IapPlugin.Restore("remove_ads"));

        IapPlugin.buyProduct("gems_10");
        sendDetails(store);
        helper().onPurchasesUpdated(result(BillingResponseCode.OK),
                Collections.singletonList(signed(keys, "gems_10", "p2", "\"purchaseState\":4")));
        assertTrue(last(), last().startsWith("UI.OnTransactionFailed(") && last().contains("pending"));

        IapPlugin.buyProduct("remove_ads");
        sendDetails(store);
        // Even with ITEM_ALREADY_OWNED, a purchase signed with otherKeys fails with -1003, and the
        // failure names no SkuID.
        helper().onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED),
                Collections.singletonList(signed(otherKeys, "remove_ads", "forged")));
        assertTrue(last(), last().startsWith("UI.OnTransactionFailed(") && last().contains("response: -1003")
                && !last().contains("SkuID"));
    }

    @Test
    public void keptPurchasesAreAcknowledgedOnce() throws Exception {
        // Setup is driven by hand here, because an owned subscription makes the startup inventory
        // ask for vip_month details as well, which needs a second answer.
        TestStore store = TestStore.install(helper(), "mBillingClient");
        store.ownedSubs.add(signed(keys, "vip_month", "s1"));
        // remove_ads is already acknowledged. Of all purchases in this test, only the
        // subscriptions s1 and s2 lead to acknowledge calls, and the consumable c1 does not.
        store.owned.add(signed(keys, "remove_ads", "a1", "\"purchaseState\":0,\"acknowledged\":true"));
        helper().onBillingSetupFinished(result(BillingResponseCode.OK));
        sendDetails(store);
        assertEquals("querySkuDetails [vip_month]", store.calls.get(store.calls.size() - 1));
        sendDetails(store);
        assertTrue(UnityPlayer.messages.toString(), UnityPlayer.messages.toString().contains("\"SkuID\":\"vip_month\"")
                && UnityPlayer.messages.toString().contains("\"ItemType\":\"subs\""));
        assertTrue(IapPlugin.Restore("remove_ads"));

        store.owned.clear();
        IapPlugin.buyProduct("gems_10");
        sendDetails(store);
        helper().onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(signed(keys, "gems_10", "c1")));
        // vip_year is not among the products given to initBilling, yet subscribing to it
        // completes.
        IapPlugin.subscribeProduct("vip_year");
        sendDetails(store);
        helper().onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(signed(keys, "vip_year", "s2")));
        assertTrue(last(), last().startsWith("UI.OnTransactionComplete(") && last().contains("\"SkuID\":\"vip_year\""));
        assertEquals(Arrays.asList("acknowledge s1", "acknowledge s2"), acknowledged(store));
    }

    /**
     * Keeps only the acknowledge calls, in the order the store received them.
     */
    private static java.util.List<String> acknowledged(TestStore store) {
        java.util.List<String> calls = new java.util.ArrayList<>();
        for (String call : store.calls) {
            if (call.startsWith("acknowledge")) calls.add(call);
        }
        return calls;
    }

    @Test
    public void pendingConsumableIsReportedThenConsumed() throws Exception {
        // An owned consumable found at startup is reported as complete, not as restored.
        TestStore store = connect(signed(keys, "gems_10", "t4"));
        assertTrue(last(), last().startsWith("UI.OnTransactionComplete(") && last().contains("\"SkuID\":\"gems_10\""));

        IapPlugin.consumeProduct("gems_10");
        sendDetails(store);
        // After details arrive, consumeProduct consumes by the purchase token, t4 here.
        assertEquals("consume t4", store.calls.get(store.calls.size() - 1));
        UnityPlayer.messages.clear();
        // Messages are cleared first to show that the completion comes from the consume response,
        // not from the consume call.
        store.consumeListener.onConsumeResponse(result(BillingResponseCode.OK), "t4");
        assertTrue(last(), last().startsWith("UI.OnTransactionComplete(") && last().contains("\"SkuID\":\"gems_10\""));

        IapPlugin.consumeProduct("gems_10");
        sendDetails(store);
        // A failed consume response is reported as OnTransactionFailed naming the SKU.
        store.consumeListener.onConsumeResponse(result(BillingResponseCode.ERROR), "t4");
        assertTrue(last(), last().startsWith("UI.OnTransactionFailed(") && last().contains("Error consuming sku gems_10"));
    }

    @Test
    public void storeBroadcastQueriesAgainUntilDestroyed() throws Exception {
        TestStore store = connect();
        store.calls.clear();
        // The PURCHASES_UPDATED broadcast makes the plug-in query in-app and subscription
        // purchases, then ask for details of all three products given to initBilling.
        game.get().sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("queryPurchases inapp", "queryPurchases subs", "querySkuDetails [gems_10, remove_ads, vip_month]"),
                store.calls);
        sendDetails(store);

        game.destroy();
        // Destroying the activity ends the billing connection, and a later broadcast causes no
        // further store calls.
        assertEquals("endConnection", store.calls.get(store.calls.size() - 1));
        int calls = store.calls.size();
        game.get().getApplicationContext().sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(calls, store.calls.size());
    }
}

/*
 * Tests the in-app purchase plug-in under Robolectric through its static API and its billing
 * listener methods. Each test starts a fresh game activity and initialises billing with coins_100
 * and coins_500 in the first list and no_ads in the second. Tests that need a connected store swap
 * in a TestStore by reflection. They then call the plug-in's response methods directly, as the
 * store would, and check the text messages the game receives. TestStore's calls list records, in
 * order, which store operations the plug-in asked for.
 */
package com.alvolor.hcframework.iap;

import static com.alvolor.billing.TestStore.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alvolor.billing.TestStore;
import com.alvolor.unity.CustomUnityPlayerActivity;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Under Robolectric the real billing library answers BILLING_UNAVAILABLE. Where a job needs a
 * connected store, the test itself stands for it with a TestStore, and answers through the
 * plug-in's own listener methods.
 */
@RunWith(RobolectricTestRunner.class)
public class IapPluginTest {
    private ActivityController<CustomUnityPlayerActivity> game;

    @Before
    public void start() {
        // Messages are shared statically, so clearing them lets last() see only this test's
        // output.
        UnityPlayer.messages.clear();
        game = Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup();
        IapPlugin.initBilling("coins_100,coins_500", "no_ads");
        // Runs the tasks posted to the main looper, so the first connection attempt has finished
        // before each test body.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stop() {
        // Skips the activity a test has already destroyed itself, as
        // activityDestroyEndsTheConnection does.
        if (!game.get().isDestroyed()) game.destroy();
    }

    /**
     * Reads a declared field of IapPlugin whatever its access; a null owner reads a static field.
     */
    private static Object field(String name, Object owner) throws Exception {
        Field field = IapPlugin.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static IapPlugin plugin() throws Exception {
        return (IapPlugin) field("sInstance", null);
    }

    /**
     * After this swap the plug-in sees a ready client, and its store calls land in the returned
     * TestStore.
     */
    private static TestStore connectStore() throws Exception {
        return TestStore.install(plugin(), "billingClient");
    }

    /**
     * Every purchase shares order id GPA.1, purchase state 0 and acknowledged false; only the
     * product id and token vary.
     */
    private static Purchase purchase(String sku, String token) throws Exception {
        return new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"com.TryMyGames.DonutsDrift\",\"productId\":\""
                + sku + "\",\"purchaseTime\":1000,\"purchaseState\":0,\"purchaseToken\":\"" + token
                + "\",\"acknowledged\":false}", "signature");
    }

    /**
     * Sends details for coins_100 and no_ads only, leaving coins_500 without any. 1990000 micros
     * divided by 1,000,000 gives the 1.99 checked later.
     */
    private static void storeSendsDetails() throws Exception {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : new String[] {"coins_100", "no_ads"}) {
            details.add(new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"inapp\",\"price\":\"1,99 €\","
                    + "\"price_amount_micros\":1990000,\"price_currency_code\":\"EUR\",\"title\":\"" + sku + "\"}"));
        }
        plugin().onSkuDetailsResponse(result(BillingResponseCode.OK), details);
    }

    /**
     * Fails with an index error when no message has been sent yet.
     */
    private static String last() {
        return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
    }

    @Test
    public void initBuildsTheClientOnTheUnityActivityAndMeetsNoStore() throws Exception {
        assertTrue(field("billingClient", plugin()) instanceof BillingClient);
        assertFalse(IapPlugin.isReady());
        assertTrue(ShadowLog.getLogsForTag("HCFramework").stream()
                .anyMatch(log -> log.msg.startsWith("Problem connection in-app billing")));
    }

    @Test
    public void buyLaunchesTheFlowOnlyWhenReadyAndTheSkuIsKnown() throws Exception {
        // The checks run in order: client not ready, then details missing, then unknown product,
        // and only then the flow launch. The single recorded call shows the failed attempts
        // reached no store.
        IapPlugin.buyProduct("coins_100");
        assertEquals("HCFrameworkReceiver.OnTransactionFailed({\"Error\":\"Billing client not ready\"})", last());

        TestStore store = connectStore();
        IapPlugin.buyProduct("coins_100");
        assertEquals("HCFrameworkReceiver.OnTransactionFailed({\"Error\":\"SKU details not ready\"})", last());
        storeSendsDetails();
        IapPlugin.buyProduct("coins_999");
        assertEquals("HCFrameworkReceiver.OnTransactionFailed({\"Error\":\"Can not find product\"})", last());

        IapPlugin.buyProduct("coins_100");
        assertEquals(Collections.singletonList("launchBillingFlow"), store.calls);
    }

    @Test
    public void consumablePurchaseIsConsumedThenCompleted() throws Exception {
        TestStore store = connectStore();
        storeSendsDetails();
        // A coins_100 purchase is consumed and not acknowledged, and completion waits for the
        // consume response.
        plugin().onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase("coins_100", "t1")));
        assertEquals(Collections.singletonList("consume t1"), store.calls);

        plugin().onConsumeResponse(result(BillingResponseCode.OK), "t1");
        assertTrue(last(), last().startsWith("HCFrameworkReceiver.OnTransactionComplete({\"OrderID\":\"GPA.1\""));
        // Price and currency come from the details sent earlier, not from the purchase.
        assertTrue(last(), last().contains("\"SkuID\":\"coins_100\"") && last().contains("\"PriceLocalized\":1.99")
                && last().contains("\"PriceCurrencyCode\":\"EUR\""));

        plugin().onConsumeResponse(result(BillingResponseCode.ERROR), "t1");
        // TestStore's debug message is "code " plus the number, and ERROR is 6.
        assertTrue(last(), last().startsWith("HCFrameworkReceiver.OnTransactionFailed({\"Error\":\"code 6\""));
    }

    @Test
    public void nonConsumableIsAcknowledgedKeptAndRestored() throws Exception {
        TestStore store = connectStore();
        storeSendsDetails();
        IapPlugin.buyProduct("no_ads");
        plugin().onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase("no_ads", "t2")));
        // A no_ads purchase is acknowledged rather than consumed.
        assertEquals(Arrays.asList("launchBillingFlow", "acknowledge t2"), store.calls);
        plugin().onAcknowledgePurchaseResponse(result(BillingResponseCode.OK));
        assertTrue(last(), last().startsWith("HCFrameworkReceiver.OnTransactionComplete(") && last().contains("\"SkuID\":\"no_ads\""));

        assertTrue(IapPlugin.restore("no_ads"));
        assertTrue(last(), last().startsWith("HCFrameworkReceiver.OnTransactionRestored(") && last().contains("\"PurchaseToken\":\"t2\""));
        // coins_100 was never bought here, so nothing is there to restore.
        assertFalse(IapPlugin.restore("coins_100"));

        IapPlugin.buyProduct("no_ads");
        // Buying an owned no_ads adds no store call: the list stays at launchBillingFlow and
        // acknowledge.
        assertEquals(2, store.calls.size());

        IapPlugin.consumeOwnerItems();
        assertEquals("consume t2", store.calls.get(2));
        plugin().onConsumeResponse(result(BillingResponseCode.OK), "t2");
        // Once its consumption succeeds, no_ads is no longer owned and cannot be restored.
        assertFalse(IapPlugin.restore("no_ads"));
    }

    @Test
    public void everyKeptPurchaseOfAnUpdateIsAcknowledgedAndKeptOnesAreOwnedAtStart() throws Exception {
        TestStore store = connectStore();
        plugin().onPurchasesUpdated(result(BillingResponseCode.OK), Arrays.asList(purchase("no_ads", "t4"), purchase("vip", "t5")));
        // Each purchase in one update is acknowledged in list order, including vip, which is in
        // neither list given at start.
        assertEquals(Arrays.asList("acknowledge t4", "acknowledge t5"), store.calls);

        // The same purchase JSON with acknowledged switched to true, so it counts as already
        // acknowledged.
        store.owned.add(new Purchase(purchase("no_ads", "t6").getOriginalJson().replace("\"acknowledged\":false", "\"acknowledged\":true"), "signature"));
        Method queryPurchases = IapPlugin.class.getDeclaredMethod("queryPurchases");
        queryPurchases.setAccessible(true);
        // The private queryPurchases is invoked by reflection, reading owned purchases from
        // TestStore.
        queryPurchases.invoke(plugin());
        assertTrue(IapPlugin.restore("no_ads"));
        assertTrue(last(), last().startsWith("HCFrameworkReceiver.OnTransactionRestored(") && last().contains("\"PurchaseToken\":\"t6\""));
    }

    @Test
    public void failedPurchaseCodesReachTheGame() throws Exception {
        List<Purchase> purchases = Collections.singletonList(purchase("coins_100", "t3"));
        // No store is swapped in here: these callbacks act on the result code alone, and
        // USER_CANCELED is 1.
        plugin().onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), purchases);
        assertTrue(last(), last().startsWith("HCFrameworkReceiver.OnTransactionCancelled(") && last().contains("\"Error\":\"code 1\""));
        plugin().onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), purchases);
        assertTrue(last(), last().startsWith("HCFrameworkReceiver.OnTransactionRestored(") && !last().contains("Error"));
        // A null purchase list is accepted, and the failure still carries code 6.
        plugin().onPurchasesUpdated(result(BillingResponseCode.ERROR), null);
        assertEquals("HCFrameworkReceiver.OnTransactionFailed({\"Error\":\"code 6\"})", last());
    }

    @Test
    public void pricesComeFromTheStoreDetails() throws Exception {
        // With no details received, -1 is returned.
        assertEquals(-1, IapPlugin.getLocalizedPrice("coins_100"), 0);
        connectStore();
        storeSendsDetails();
        assertEquals(1.99, IapPlugin.getLocalizedPrice("coins_100"), 1e-9);
        assertEquals("1,99 €", IapPlugin.getLocalizedPriceText("no_ads"));
        assertEquals("EUR", IapPlugin.getPriceCurrencyCode());
        assertEquals(-1, IapPlugin.getLocalizedPrice("coins_500"), 0);
        // coins_500 was configured but has no details, so it gets -1 and "none".
        assertEquals("none", IapPlugin.getLocalizedPriceText("coins_500"));
    }

    @Test
    public void activityDestroyEndsTheConnection() throws Exception {
        TestStore store = connectStore();
        game.destroy();
        // Destroying the activity ends the connection; TestStore then reports not ready, so a
        // later buy fails the ready check.
        assertEquals(Collections.singletonList("endConnection"), store.calls);
        assertFalse(IapPlugin.isReady());

        IapPlugin.buyProduct("coins_100");
        assertEquals("HCFrameworkReceiver.OnTransactionFailed({\"Error\":\"Billing client not ready\"})", last());
    }
}

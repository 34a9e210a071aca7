/*
 * Drives each plug-in in turn from one test, in the order the game would, and prints what the game
 * and the system would see: analytics, local and push notifications, both billing paths, offline
 * video ads, help chat and the ad-zone SDK. The application and launched activity are shared by
 * every step. Some steps depend on earlier ones: analytics is integrated before launch, the chat
 * server is started before Helpchatter is pointed at its URL, and asynchronous steps are followed
 * by await or a looper idle before their results are read.
 */
package com.alvolor.unity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.alvolor.hcframework.iap.IapPlugin;
import com.alvolor.unityplugins.analytics.localytics.LocalyticsPlugin;
import com.alvolor.localnotificationplugin.LocalNotificationReceiver;
import com.alvolor.unityplugins.notification.NotificationManager;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The program's start: launches the app as Android's launcher would, under Robolectric, and makes
 * the calls the Unity game's scripts make into the plug-ins. Prints what reaches the game through
 * UnityPlayer.UnitySendMessage and what the app posts. Run: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /** Runs the main looper until the condition holds: network replies arrive on their own thread. */
    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Waits at most 500 rounds of 10 ms looper time plus 10 ms real sleep, so at least about 5
        // seconds. It returns without error if the condition never holds, so the caller's next
        // step decides what a timeout means.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            // idleFor advances the looper clock so delayed main-thread tasks run, while
            // Thread.sleep gives the background thread real time to deliver its reply.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Analytics is integrated before the activity is built; LocalyticsPluginTest shows that
        // events tagged before autoIntegrate are dropped.
        LocalyticsPlugin.autoIntegrate(app);
        // The package manager's launch intent makes the activity start with the intent a launcher
        // would send, not a bare one.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        CustomUnityPlayerActivity activity =
                Robolectric.buildActivity(CustomUnityPlayerActivity.class, launch).setup().get();
        System.out.println("Launched " + activity.getClass().getName()
                + ", UnityPlayer.currentActivity set: " + (UnityPlayer.currentActivity == activity));

        // Analytics: the game tags an event.
        LocalyticsPlugin.tagEvent("GameStart", "{\"mode\":\"drift\"}");
        // Localytics.events records each tagged event with the attributes parsed from its JSON
        // string.
        for (com.localytics.android.Localytics.Event event : com.localytics.android.Localytics.events) {
            System.out.println("Analytics event: " + event.name + " " + event.attributes);
        }

        // Notifications: the game enables the system, a local notification fires, a push is tapped.
        NotificationManager.EnableSystem();
        // The local notification goes through the receiver by broadcast, so it is only posted once
        // the main looper idles below.
        app.sendBroadcast(new Intent(app, LocalNotificationReceiver.class)
                .putExtra("title", "Donuts Drift").putExtra("content", "Your daily donut is ready")
                .putExtra("iconSmall", "icon").putExtra("requestCode", 1));
        // The notification posted by show is later found under id 2, which is why its content
        // intent is read from getNotification(2).
        NotificationManager.show(app, new Intent().putExtra("id", 2).putExtra("title", "Gift")
                .putExtra("message", "A gift waits").putExtra("type", "gift").putExtra("value", "10"), 2, null);
        shadowOf(Looper.getMainLooper()).idle();

        android.app.NotificationManager system =
                (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(system).getAllNotifications()) {
            System.out.println("Posted notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getString(Notification.EXTRA_TEXT));
        }
        // Sending the content intent acts as the player's tap; the idle lets what it triggers on
        // the main thread run before pause and resume are reported.
        shadowOf(system).getNotification(2).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager.OnApplicationPause();
        NotificationManager.OnApplicationResume();

        // Purchases (Play Billing): no Play Store here, so the client stays unready and a buy fails.
        IapPlugin.initBilling("coins_100,coins_500", "no_ads");
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Play Billing ready: " + IapPlugin.isReady());
        IapPlugin.buyProduct("coins_100");

        // Purchases (IAB helper): setup meets no store; the game is told when it tries to buy.
        java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("RSA");
        // A freshly made RSA key gives a well-formed public key, encoded as Base64 without line
        // breaks, for initBilling; its private half is not used here.
        generator.initialize(1024);
        String publicKey = android.util.Base64.encodeToString(
                generator.generateKeyPair().getPublic().getEncoded(), android.util.Base64.NO_WRAP);
        com.alvolor.unityplugins.iap.IapPlugin.initBilling(publicKey, "gems_10", "remove_ads");
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("IAB helper set up: " + com.alvolor.unityplugins.iap.IapPlugin.IsHelperSetup());
        com.alvolor.unityplugins.iap.IapPlugin.buyProduct("gems_10");

        // Video ads, offline mode, with the dictionary shipped under res/raw.
        com.bridano.sdkandroid.core.BridaNoVideoSdk videoAds = new com.bridano.sdkandroid.core.BridaNoVideoSdk();
        videoAds.init(app, "*-VCOfflineMode-*", null);
        System.out.println("Video ad for placement level_end: " + videoAds.videoIsAvailableForPlacement("level_end")
                + ", for shop: " + videoAds.videoIsAvailableForPlacement("shop"));

        // Help chat against the chat server's stand-in: the player writes, support answers, a push arrives.
        chatserver.ChatServer chatServer = new chatserver.ChatServer("donuts-app-key");
        // Port 0 lets the server take any free port, and getUrl then reports the address actually
        // bound.
        chatServer.start(0);
        // Helpchatter is pointed at the local server's URL, using the same app key the server was
        // built with.
        com.alvolor.helpchatter.Helpchatter.init(activity, "donuts-app-key", chatServer.getUrl(), "Player1",
                "Donuts Drift", "TryMyGames", "market://details?id=com.TryMyGames.DonutsDrift");
        com.alvolor.helpchatter.MessageManager messages = com.alvolor.helpchatter.MessageManager.getInstance();
        com.alvolor.helpchatter.ServerApiHelper.getInstance().sendMessage("Hi, my donuts are gone", "", null);
        // The message is sent on another thread. Once MessageManager has no unsent message, the
        // server holds it, and only then is a reply queued.
        await(() -> messages.getFirstUnsent() == null);
        // The reply is addressed by this device's udid, so the chat client polling as this device
        // receives it.
        chatServer.reply(chat.support.core.device.DeviceInfo.getUdid(),
                java.util.Collections.singletonMap("message", "Hello! We have put them back."));
        // The messaging service is built directly and handed a data message as the push service
        // would deliver it. The test then waits for notification 4273, which appears after this
        // point.
        Robolectric.buildService(com.alvolor.helpchatterapp.HelpchatterFirebaseMessagingService.class).get()
                .onMessageReceived(new com.google.firebase.messaging.RemoteMessage.Builder("player@fcm")
                        .addData("title", "Support replied").build());
        await(() -> shadowOf(system).getNotification(4273) != null);
        for (com.alvolor.helpchatter.ChatMessage message : messages.messages) {
            // Placeholder entries are skipped, so only real chat lines are printed.
            if (!message.isPlaceholderFlag()) {
                System.out.println("Chat: " + message.getSender().getName() + ": " + message.getMessage());
            }
        }
        Notification chatNotification = shadowOf(system).getNotification(4273);
        System.out.println("Posted notification: " + chatNotification.extras.getString(Notification.EXTRA_TITLE)
                + " / " + chatNotification.extras.getString(Notification.EXTRA_TEXT));
        // Stopping the server releases its port once the chat steps are done.
        chatServer.stop();

        // Ad-zone SDK against the stand-in ad server and core (com.renriria.sdk.StandInAdServer).
        java.util.Map<String, Object> adConfig = new java.util.HashMap<>();
        adConfig.put("server.boot", com.renriria.sdk.StandInAdServer.BOOT_URL);
        adConfig.put("server.url", com.renriria.sdk.StandInAdServer.SERVER_URL);
        adConfig.put("server.manifest", com.renriria.sdk.StandInAdServer.MANIFEST_URL);
        // A one-element array lets the anonymous listener record its outcome, since inner classes
        // may only capture effectively final locals.
        String[] adStart = new String[1];
        com.renriria.sdk.AdZone.Start(app, new com.renriria.sdk.InitializationListener() {
            @Override public void onSuccess() { adStart[0] = "started"; }
            @Override public void onFailure(com.renriria.sdk.AdZoneError error) { adStart[0] = "failed " + error; }
        }, adConfig);
        // Start reports back asynchronously; the wait ends when either callback has filled the
        // slot.
        await(() -> adStart[0] != null);
        System.out.println("AdZone SDK: " + adStart[0] + ", isSDKStarted=" + com.renriria.sdk.AdZone.isSDKStarted());
    }
}

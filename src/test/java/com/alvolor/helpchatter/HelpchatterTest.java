/*
 * Tests the client's message store, sending, fetching, push handling and ratings against a local
 * ChatServer. They also provide the shared helpers the screen tests import: APP_KEY, freshClient,
 * init and await. Each call to ServerApiHelper gets a callback that sets a one-element flag, and
 * await runs the main looper until the flag flips. The stored state is checked by reloading
 * MessageManager from the helpchatter SharedPreferences.
 */
package com.alvolor.helpchatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import com.TryMyGames.DonutsDrift.R;
import com.alvolor.helpchatterapp.HelpchatterFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import chat.support.core.device.DeviceInfo;
import chatserver.ChatServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpchatterTest {
    /** Query characters in the key: the signed fetches must encode it. */
    static final String APP_KEY = "donuts+test&key=1";
    private final Application app = RuntimeEnvironment.getApplication();
    private ChatServer server;

    @Before
    public void startServer() throws Exception {
        // Clears the singletons before the server starts so each test begins as a new run of the
        // app.
        freshClient();
        server = new ChatServer(APP_KEY);
        server.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Each test is a new run of the app: a request left in flight by an earlier test never reports back. */
    static void freshClient() throws Exception {
        // Sets the static field named instance in each of the three classes to null.
        // getDeclaredField throws NoSuchFieldException if a class has no such field.
        for (Class<?> singleton : new Class<?>[] {ServerApiHelper.class, Helpchatter.class, MessageManager.class}) {
            java.lang.reflect.Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    static void init(Context context, String appKey, String url) {
        // The player, game, publisher and store link are fixed here, and the screen tests check
        // these same values on rows and intents.
        Helpchatter.init(context, appKey, url, "Player1", "Donuts Drift", "TryMyGames",
                "market://details?id=com.TryMyGames.DonutsDrift");
    }

    /** Runs the main looper until the condition holds (the requests run on their own thread). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Tries at most 500 times, idling the main looper to run posted callbacks and then
        // sleeping 10 ms, which gives roughly five seconds plus idle time.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The condition is checked once more after the loop, so one that turns true on the last
        // sleep still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * The array gives callback lambdas a flag they can set, because a captured local variable must
     * stay effectively final.
     */
    private static boolean[] flag() {
        return new boolean[1];
    }

    private void sendAndWait(String text) throws InterruptedException {
        boolean[] done = flag();
        ServerApiHelper.getInstance().sendMessage(text, "", () -> done[0] = true);
        await(() -> done[0]);
    }

    private void fetchAndWait() throws InterruptedException {
        boolean[] done = flag();
        ServerApiHelper.getInstance().fetchMessages(() -> done[0] = true);
        await(() -> done[0]);
    }

    private static ChatMessage last() {
        MessageManager manager = MessageManager.getInstance();
        // Reads the newest message; with an empty list the index is -1 and the call throws.
        return manager.messages.get(manager.getCount() - 1);
    }

    private static Map<String, String> fields(String... pairs) {
        Map<String, String> map = new HashMap<>();
        // Alternating keys and values, as in the screen tests' reply helper; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) map.put(pairs[i], pairs[i + 1]);
        return map;
    }

    private static String stored(long sid, String text, long createdAt) {
        // Builds real stored JSON from a new client message, then rewrites the first integer sid
        // and createdAt. stored(1, "old sent", 1000) gives "sid":1 and "createdAt":1000, and a
        // createdAt of 0 is what the test treats as unsent.
        return ChatMessage.create(text, "Player1", ChatMessage.MessageSource.Client).toJsonString()
                .replaceFirst("\"sid\":\\d+", "\"sid\":" + sid).replaceFirst("\"createdAt\":\\d+", "\"createdAt\":" + createdAt);
    }

    @Test
    public void initLoadsMessagesOfBothStoredLayouts() {
        SharedPreferences prefs = app.getSharedPreferences("helpchatter", Context.MODE_PRIVATE);
        // Version 0 keeps every message under hcMsg0..hcMsgN-1 with a count; here one message has
        // a createdAt of 1000 and the other 0.
        prefs.edit().putInt("hcMsgVer", 0).putInt("hcMsgCount", 2)
                .putString("hcMsg0", stored(1, "old sent", 1000)).putString("hcMsg1", stored(2, "old pending", 0)).commit();
        init(app, APP_KEY, "http://127.0.0.1:9");
        MessageManager manager = MessageManager.getInstance();
        // Only the message with createdAt 0 survives the load, and it becomes the first unsent
        // message.
        assertEquals(1, manager.getCount());
        assertEquals("old pending", manager.messages.get(0).getMessage());
        assertEquals(manager.messages.get(0), manager.getFirstUnsent());

        long yesterday = System.currentTimeMillis() - 24 * 3600 * 1000;
        // Version 1 keeps sent messages and unsent ones in separate keys and counts.
        prefs.edit().putInt("hcMsgVer", 1).putInt("hcMsgCount", 1).putString("hcMsg0", stored(3, "saved", yesterday))
                .putInt("hcMsgUnsentCount", 1).putString("hcMsgUnsent0", stored(4, "unsent", 0)).commit();
        manager.load();
        // Three entries come back: a placeholder, the saved message and the unsent one, and the
        // last timestamp is the saved message's createdAt.
        assertEquals(3, manager.getCount());
        assertTrue(manager.messages.get(0).isPlaceholderFlag());
        assertEquals("saved", manager.messages.get(1).getMessage());
        assertEquals("unsent", manager.getFirstUnsent().getMessage());
        assertEquals(yesterday, manager.getLastTimestamp());
    }

    @Test
    public void messageIsSentAndMarkedSentOrKeptForLaterWhenTheServerIsDown() throws Exception {
        init(app, APP_KEY, server.getUrl());
        sendAndWait("Hello, I lost my donuts");
        ChatMessage sent = last();
        assertFalse(sent.isPending());
        assertNull(MessageManager.getInstance().getFirstUnsent());
        Map<String, Object> onServer = server.conversation(DeviceInfo.getUdid()).get(0);
        assertEquals("Hello, I lost my donuts", onServer.get("message"));
        // Once sent, the message's createdAt equals the timestamp the server recorded.
        assertEquals(onServer.get("timestamp"), sent.getCreatedAt());

        server.stop();
        sendAndWait("Are you there?");
        // With the server down the message stays pending and is kept as the first unsent.
        assertTrue(last().isPending());
        assertEquals("Are you there?", MessageManager.getInstance().getFirstUnsent().getMessage());

        // The next start, with the server up again, sends it.
        server = new ChatServer(APP_KEY);
        server.start(0);
        init(app, APP_KEY, server.getUrl());
        // Right after init the message is still unsent; the send that init starts runs on the
        // request thread and only finishes inside the await below.
        assertEquals("Are you there?", MessageManager.getInstance().getFirstUnsent().getMessage());
        await(() -> MessageManager.getInstance().getFirstUnsent() == null);
        assertEquals("Are you there?", server.conversation(DeviceInfo.getUdid()).get(0).get("message"));
    }

    @Test
    public void aReplyStoredBeforeThePlayersMessageIsStillFetched() throws Exception {
        init(app, APP_KEY, server.getUrl());
        // The reply is queued before the player writes, and each text must then appear exactly
        // once after the fetch: none dropped and none doubled.
        server.reply(DeviceInfo.getUdid(), fields("message", "Your donuts are on the way."));
        sendAndWait("Where are my donuts?");
        sendAndWait("Also my 12 sprinkles vanished");
        fetchAndWait();
        int replies = 0;
        int mine = 0;
        int second = 0;
        for (ChatMessage message : MessageManager.getInstance().messages) {
            if ("Your donuts are on the way.".equals(message.getMessage())) replies++;
            if ("Where are my donuts?".equals(message.getMessage())) mine++;
            if ("Also my 12 sprinkles vanished".equals(message.getMessage())) second++;
        }
        assertEquals(1, replies);
        assertEquals(1, mine);
        assertEquals(1, second);
    }

    @Test
    public void chatPushBringsTheServersMessagesAndNotifies() throws Exception {
        init(app, APP_KEY, server.getUrl());
        server.reply(DeviceInfo.getUdid(), fields("message", "Hi! Your donuts are back.", "sender", "Anna"));
        // The push carries only a title, so the message text must come from a fetch the service
        // starts.
        RemoteMessage push = new RemoteMessage.Builder("player@fcm").addData("title", "Support replied").build();

        HelpchatterFirebaseMessagingService service = Robolectric.buildService(HelpchatterFirebaseMessagingService.class).get();
        service.onMessageReceived(push);
        android.app.NotificationManager notifications =
                (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(notifications).getNotification(Helpchatter.NOTIFICATION_ID) != null);

        assertEquals("Hi! Your donuts are back.", last().getMessage());
        assertEquals("Anna", last().getSender().getName());
        Notification notification = shadowOf(notifications).getNotification(Helpchatter.NOTIFICATION_ID);
        assertEquals("Support replied", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hi! Your donuts are back.", notification.extras.getString(Notification.EXTRA_TEXT));
        // Reloading from storage shows the fetched reply was saved and not only held in memory.
        MessageManager.getInstance().load();
        assertEquals("Hi! Your donuts are back.", last().getMessage());

        service.onNewToken("token-42");
        assertEquals("token-42", Helpchatter.getInstance().pushToken);
    }

    private static RemoteMessage pushOf(Map<String, Object> message) {
        RemoteMessage.Builder push = new RemoteMessage.Builder("player@fcm").addData("title", "Support replied");
        // Copies the four fields as strings, and a missing key becomes the text "null".
        for (String key : new String[] {"sid", "timestamp", "message", "sender"}) push.addData(key, String.valueOf(message.get(key)));
        return push.build();
    }

    @Test
    public void thePushedMessageIsShownOnceAndStaysWhenTheServerIsDown() throws Exception {
        init(app, APP_KEY, server.getUrl());
        // server.reply returns the stored reply with its sid and timestamp, which the push then
        // carries.
        Map<String, Object> reply = server.reply(DeviceInfo.getUdid(), fields("message", "We found them!", "sender", "Anna"));
        HelpchatterFirebaseMessagingService service = Robolectric.buildService(HelpchatterFirebaseMessagingService.class).get();
        service.onMessageReceived(pushOf(reply));
        android.app.NotificationManager notifications =
                (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(notifications).getNotification(Helpchatter.NOTIFICATION_ID) != null);
        long shown = MessageManager.getInstance().messages.stream().filter(m -> "We found them!".equals(m.getMessage())).count();
        // The pushed message and the one the fetch brings are counted as one.
        assertEquals(1, shown);

        server.stop();
        Map<String, Object> offline = new HashMap<>(reply);
        // A new sid and timestamp make this a message the server never had, which the client can
        // only learn from the push.
        offline.put("sid", 77);
        offline.put("timestamp", System.currentTimeMillis());
        offline.put("message", "Check your garage.");
        service.onMessageReceived(pushOf(offline));
        await(() -> shadowOf(notifications).getNotification(Helpchatter.NOTIFICATION_ID) != null && "Check your garage.".equals(
                shadowOf(notifications).getNotification(Helpchatter.NOTIFICATION_ID).extras.getString(Notification.EXTRA_TEXT)));
        MessageManager.getInstance().load();
        assertEquals("Check your garage.", last().getMessage());
        // After reloading, the pushed message is stored as a server message even though no fetch
        // could succeed.
        assertEquals(ChatMessage.MessageSource.Server, last().getSource());
    }

    @Test
    public void surveyScoreReachesTheServerAndAPendingRatingIsSentLater() throws Exception {
        init(app, APP_KEY, server.getUrl());
        boolean[] rated = flag();
        // The rating of 5 and the creation time 1234 reach the server as the strings "5" and
        // "1234".
        ServerApiHelper.getInstance().ratingConversation(5, 1234, (success, data) -> rated[0] = success);
        await(() -> rated[0]);
        assertEquals("5", server.ratings.get(0).get("chat_survey"));
        assertEquals("1234", server.ratings.get(0).get("created_at"));

        // A survey that arrives stays pending; the player's next message sends what it holds.
        server.reply(DeviceInfo.getUdid(), fields("message", "How did we do?", "chatSurvey", "3"));
        fetchAndWait();
        assertTrue(MessageManager.getInstance().needsRating());
        // The survey only marks a rating as needed; no second rating is sent until the player
        // writes.
        assertEquals(1, server.ratings.size());
        sendAndWait("Great, thanks");
        await(() -> server.ratings.size() == 2);
        // The rating sent after the player's message is expected to carry 19, and needsRating then
        // clears.
        assertEquals("19", server.ratings.get(1).get("chat_survey"));
        assertFalse(MessageManager.getInstance().needsRating());
    }

    @Test
    public void storeKeepsTheNewestHundredAndShowsOlderOnDemand() throws Exception {
        init(app, APP_KEY, server.getUrl());
        // 130 replies m0..m129 are queued for a single fetch.
        for (int i = 0; i < 130; i++) server.reply(DeviceInfo.getUdid(), fields("message", "m" + i));
        fetchAndWait();
        MessageManager manager = MessageManager.getInstance();
        manager.load();
        // The store keeps the newest 100, m30..m129. Ten are shown, m120..m129, and the other 90
        // wait as older ones.
        assertEquals(10, manager.getCount());
        assertEquals(90, manager.getOlderCount());
        assertEquals("m120", manager.messages.get(0).getMessage());

        boolean[] done = flag();
        manager.loadOlderMessage(3, () -> done[0] = true);
        await(() -> done[0]);
        // Loading 3 older ones leaves 87 waiting and puts the placeholder first, then m117, m118
        // and m119 before m120.
        assertEquals(87, manager.getOlderCount());
        assertTrue(manager.messages.get(0).isPlaceholderFlag());
        assertEquals("m117", manager.messages.get(1).getMessage());
        assertEquals("m118", manager.messages.get(2).getMessage());
    }

    @Test
    public void imagesTravelAsDataUris() throws Exception {
        init(app, APP_KEY, server.getUrl());
        File png = new File(app.getCacheDir(), "shot.png");
        Files.copy(new File("src/main/res/drawable/icon.png").toPath(), png.toPath());
        // The icon is read through the content resolver and returned as a data URI with the PNG
        // type.
        String dataUri = MessageManager.getInstance().uriToBase64(Uri.fromFile(png), app.getContentResolver());
        assertTrue(dataUri.startsWith("data:image/png;base64,"));

        boolean[] done = flag();
        ServerApiHelper.getInstance().sendMessage("(image)", dataUri, () -> done[0] = true);
        await(() -> done[0]);
        // The server stores the image field exactly as sent.
        assertEquals(dataUri, server.conversation(DeviceInfo.getUdid()).get(0).get("image"));
        // A null URI gives an empty string rather than throwing.
        assertEquals("", MessageManager.getInstance().uriToBase64(null, app.getContentResolver()));
    }
}

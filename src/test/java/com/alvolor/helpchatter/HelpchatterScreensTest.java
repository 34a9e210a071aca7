/*
 * Runs the chat screens under Robolectric against a local ChatServer that start() opens on a free
 * port for each test. Each test queues server replies or player actions, then opens the
 * conversation the way the game does. It lays the RecyclerView out at a fixed size so rows get
 * bound, and checks row types, texts, clicks and the intents those clicks start. The singletons
 * reset by HelpchatterTest.freshClient, the server and the activity controller carry state across
 * these steps, and stop() tears them down. The row helpers treat an index in MessageManager's
 * message list as the adapter position.
 */
package com.alvolor.helpchatter;

import static com.alvolor.helpchatter.HelpchatterTest.APP_KEY;
import static com.alvolor.helpchatter.HelpchatterTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import chat.support.core.device.DeviceInfo;
import chatserver.ChatServer;

import com.alvolor.unity.CustomUnityPlayerActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HelpchatterScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced during a test when the server must be stopped and brought back, so stop() closes
     * whichever one is current.
     */
    private ChatServer server;
    /**
     * Stays null until open() runs, or is set back to null by a test that destroys its own
     * activity, so stop() skips the teardown.
     */
    private ActivityController<HelpchatterActivity> screen;

    @Before
    public void start() throws Exception {
        // The singletons are cleared before init so a request still running from an earlier test
        // cannot report into this one.
        HelpchatterTest.freshClient();
        server = new ChatServer(APP_KEY);
        // Port 0 lets the system pick a free port, and server.getUrl() then carries the real one.
        server.start(0);
        HelpchatterTest.init(app, APP_KEY, server.getUrl());
    }

    @After
    public void stop() throws Exception {
        // Moves the activity through pause, stop and destroy, in that lifecycle order, before the
        // server goes away.
        if (screen != null) screen.pause().stop().destroy();
        server.stop();
        // The file provider keeps a test's folders for the run: later tests get their own.
        java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /**
     * Takes alternating keys and values, so reply("message", "Hi", "sender", "Anna") queues
     * {message=Hi, sender=Anna} for this device's conversation. An odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private void reply(String... pairs) {
        Map<String, String> fields = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) fields.put(pairs[i], pairs[i + 1]);
        server.reply(DeviceInfo.getUdid(), fields);
    }

    private String imageDataUri() throws Exception {
        File png = new File(app.getCacheDir(), "photo.png");
        // Files.copy fails if photo.png already exists, so each test calls this at most once.
        Files.copy(new File("src/main/res/drawable/icon.png").toPath(), png.toPath());
        // Returns the app icon encoded as a data URI by MessageManager, the same form the client
        // sends for images.
        return MessageManager.getInstance().uriToBase64(android.net.Uri.fromFile(png), app.getContentResolver());
    }

    /** Opens the conversation as the game does, and waits for the first fetch to be shown. */
    private HelpchatterActivity open() throws Exception {
        Helpchatter.openConversation();
        // Helpchatter.openConversation starts the activity through the application, and the shadow
        // records that intent.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(HelpchatterActivity.class.getName(), intent.getComponent().getClassName());
        // The recorded intent is used so the activity gets exactly what the game would pass it.
        screen = Robolectric.buildActivity(HelpchatterActivity.class, intent).setup();
        // Waits for the first fetch to fill the adapter, then lays the list out so its rows have
        // view holders.
        await(() -> list().getAdapter().getItemCount() > 0);
        layout();
        return screen.get();
    }

    private RecyclerView list() {
        return screen.get().findViewById(R.id.recycler_messages);
    }

    private void layout() {
        RecyclerView list = list();
        // A 1080 by 20000 pixel exact size leaves room for every row these tests create, so each
        // one is bound and findViewHolderForAdapterPosition finds it.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
    }

    private View row(int position) {
        // Lays the list out again first, because messages added since the last layout have no view
        // holder yet and the lookup would return null.
        layout();
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private int positionOf(String text) {
        List<ChatMessage> messages = MessageManager.getInstance().messages;
        for (int i = 0; i < messages.size(); i++) {
            // Skips placeholder entries and returns the first exact text match, and that index is
            // used as the adapter position.
            if (!messages.get(i).isPlaceholderFlag() && text.equals(messages.get(i).getMessage())) return i;
        }
        // Fails the test if the text is not in the list, rather than returning a position that
        // cannot exist.
        throw new AssertionError("no message " + text);
    }

    @Test
    public void conversationListsEachMessageInTheRowOfItsType() throws Exception {
        HelpchatterTest.init(app, APP_KEY, server.getUrl());
        // A one-element array lets the callback lambda set a flag that the test can read
        // afterwards.
        boolean[] sent = new boolean[1];
        ServerApiHelper.getInstance().sendMessage("My donuts vanished", "", () -> sent[0] = true);
        await(() -> sent[0]);
        // The same link appears twice so the test can check that each occurrence becomes its own
        // URL span (getUrls has length 2).
        reply("message", "See http://help.example/faq and http://help.example/faq", "sender", "Anna");
        reply("message", "(image)", "image", imageDataUri());
        reply("message", "Watch this", "video", server.getUrl() + "/clip.mp4");
        reply("message", "Rate the app", "askRating", "1");
        reply("message", "Rate the chat", "chatSurvey", "8");
        open();

        RecyclerView.Adapter<?> adapter = list().getAdapter();
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) types.add(adapter.getItemViewType(i));
        // Seven rows: the leading entry, the player's message, then the five replies in the order
        // queued. row(2) is Anna's text, row(3) the image and row(5) the rating request.
        assertEquals(Arrays.asList(1, 10, 20, 21, 22, 2, 3), types);
        TextView name = row(2).findViewById(R.id.text_message_name);
        // The name row shows the sender's name, a bar, then the publisher name that init passed
        // in.
        assertEquals("Anna | TryMyGames", name.getText().toString());
        TextView linked = row(2).findViewById(R.id.text_message_body);
        assertEquals("See http://help.example/faq and http://help.example/faq", linked.getText().toString());
        assertEquals(2, linked.getUrls().length);
        TextView rating = row(5).findViewById(R.id.text_message_body);
        // The rating row shows a fixed prompt built with the game's name, not the reply's own text
        // "Rate the app".
        assertEquals("Enjoying Donuts Drift? Please leave us a review.", rating.getText().toString());
        // The photo is decoded from the data URI that imageDataUri built.
        assertNotNull(((ImageView) row(3).findViewById(R.id.image_message_photo)).getDrawable());
    }

    @Test
    public void emptyConversationOpensWithTheSupportWelcome() throws Exception {
        open();
        // Index 1 is used because position 0 holds the leading entry, and the welcome comes from
        // string resources with the support name as its sender.
        ChatMessage welcome = MessageManager.getInstance().messages.get(1);
        assertEquals(app.getString(R.string.hc_support_welcome_message), welcome.getMessage());
        assertEquals(app.getString(R.string.hc_message_list_customer_support_name), welcome.getSender().getName());
    }

    @Test
    public void typedMessageIsSentAndAnUnsentOneShowsTheResendMarkUntilSentAgain() throws Exception {
        HelpchatterActivity activity = open();
        EditText input = activity.findViewById(R.id.edit_message);
        input.setText("Where are my sprinkles?");
        activity.findViewById(R.id.button_send).performClick();
        await(() -> !server.conversation(DeviceInfo.getUdid()).isEmpty());
        assertEquals("Where are my sprinkles?", server.conversation(DeviceInfo.getUdid()).get(0).get("message"));
        // A message that was sent empties the input box.
        assertEquals("", input.getText().toString());

        int port = Integer.parseInt(server.getUrl().replaceAll(".*:", ""));
        server.stop();
        input.setText("Hello?");
        activity.findViewById(R.id.button_send).performClick();
        // The client logs "Message not sent" under the Helpchatter tag once the request to the
        // stopped server fails.
        await(() -> ShadowLog.getLogsForTag("Helpchatter").stream().anyMatch(log -> log.msg.startsWith("Message not sent")));
        await(() -> row(positionOf("Hello?")).findViewById(R.id.image_view_resend).getVisibility() == View.VISIBLE);

        server = new ChatServer(APP_KEY);
        // A fresh server starts with an empty conversation, so get(0) below can only be the resent
        // message.
        server.start(port);
        // Tapping send again is the step after which the test expects the unsent message to go
        // out, with getFirstUnsent becoming null.
        activity.findViewById(R.id.button_send).performClick();
        await(() -> MessageManager.getInstance().getFirstUnsent() == null);
        assertEquals("Hello?", server.conversation(DeviceInfo.getUdid()).get(0).get("message"));
        assertEquals(View.GONE, row(positionOf("Hello?")).findViewById(R.id.image_view_resend).getVisibility());
    }

    @Test
    public void aPickedVideoIsUploadedWithItsProgressAndPlaysFromItsRow() throws Exception {
        HelpchatterActivity activity = open();
        List<String> progress = java.util.Collections.synchronizedList(new ArrayList<>());
        // The subclass records the display time passed through each requestUpdate, which lets the
        // upload's progress text be checked afterwards.
        MessageListAdapter adapter = new MessageListAdapter(activity, activity, MessageManager.getInstance().messages) {
            @Override
            public void requestUpdate(ChatMessage message, boolean updateText) {
                progress.add(message.getDisplayTime());
                super.requestUpdate(message, updateText);
            }
        };
        // Both the activity's field and the list get the recording adapter, so the updates the
        // activity makes pass through it.
        activity.adapter = adapter;
        list().setAdapter(adapter);

        activity.findViewById(R.id.button_attach).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertTrue(Arrays.asList(pick.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)).contains("video/*"));
        // The clip sits under an images folder in the cache so FileProvider can map it to a
        // content URI. getUriForFile rejects a file outside its configured roots.
        File clip = new File(app.getCacheDir(), "images/clip.mp4");
        clip.getParentFile().mkdirs();
        byte[] bytes = Files.readAllBytes(new File("src/main/resources/res/raw/A1_7_l.mp4").toPath());
        Files.write(clip.toPath(), bytes);
        // Robolectric's MimeTypeMap starts empty, so the mp4 mapping is added for the attachment's
        // type lookup.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        Uri picked = FileProvider.getUriForFile(app, "com.TryMyGames.DonutsDrift.provider", clip);
        shadowOf(activity).receiveResult(pick.intent, android.app.Activity.RESULT_OK, new Intent().setData(picked));

        int position = positionOf("(video)");
        // A picked video becomes a row of the player's video type, 12.
        assertEquals(12, list().getAdapter().getItemViewType(position));
        ChatMessage video = MessageManager.getInstance().messages.get(position);
        await(() -> !video.isPending());
        // The progress list is printed in the failure message so a missing final "↖ 100%" step can
        // be seen.
        assertTrue(progress.toString(), progress.contains("↖ 100%"));
        String url = (String) server.conversation(DeviceInfo.getUdid()).get(0).get("video");
        assertEquals(url, video.getVideoUrl());
        // The URL the server stored must serve back exactly the bytes that were picked.
        try (java.io.InputStream served = new java.net.URL(url).openStream()) {
            assertArrayEquals(bytes, served.readAllBytes());
        }

        row(positionOf("(video)")).findViewById(R.id.image_message_video).performClick();
        // The row's tap starts VideoViewActivity, which is built from that intent and shows a
        // VideoView playing the uploaded URL.
        VideoViewActivity player = Robolectric.buildActivity(VideoViewActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        VideoView view = (VideoView) ((android.view.ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf(view).getVideoURIString());
    }

    @Test
    public void aRecycledSentVideoRowTakesNoUpdateNorTapOfItsEarlierMessage() throws Exception {
        HelpchatterActivity activity = open();
        ChatMessage sent = new ChatMessage(1, "Watch", new MessageSender("Me"), 1000, ChatMessage.MessageSource.Client,
                "", server.getUrl() + "/clip.mp4", 0, 0);
        ChatMessage pending = new ChatMessage(2, "(video)", new MessageSender("Me"), 0, ChatMessage.MessageSource.Client,
                "", new MessageAttachment(true, Uri.parse("file:///clip.mp4")), 0, 0);
        // A detached adapter over just these two messages lets the test bind one holder twice, as
        // a recycled row is.
        MessageListAdapter adapter = new MessageListAdapter(activity, activity, Arrays.asList(sent, pending));
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list(), 12);
        adapter.bindViewHolder(holder, 0);
        // After this bind the holder shows the pending message, while the sent one still refers to
        // the same row.
        adapter.bindViewHolder(holder, 1);

        // An update for the sent message must leave the holder alone, so the time text stays the
        // pending message's time.
        adapter.requestUpdate(sent, true);
        assertEquals(pending.getDisplayTime(), ((TextView) holder.itemView.findViewById(R.id.text_message_time)).getText().toString());
        holder.itemView.findViewById(R.id.image_message_video).performClick();
        // Tapping the video in the reused row starts nothing, since the row now holds a message
        // with no playable URL.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void anUnreadablePickedImageShowsTheErrorDialogWhoseOkWritesToSupport() throws Exception {
        HelpchatterActivity activity = open();
        activity.findViewById(R.id.button_attach).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A content URI naming a file that does not exist, so reading the picked image fails.
        Uri missing = Uri.parse("content://com.TryMyGames.DonutsDrift.provider/images/missing.png");
        shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(missing));

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the dialog's button posts before the started intent
        // is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_SEND, shadowOf(app).getNextStartedActivity().getAction());

        // No mail app: the dialog closes and the screen stays.
        shadowOf(app).checkActivities(true);
        Utilities.getInstance().showSystemErrorDialog(activity);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void anImageServedAsATextFileIsShownFromItsDataUri() throws Exception {
        // The body is the text of a data URI, served as a plain file and not as image bytes.
        byte[] body = imageDataUri().getBytes(java.nio.charset.StandardCharsets.UTF_8);
        // Binds only to loopback on a free port, and the reply below uses that port.
        HttpServer files = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        files.createContext("/photo.txt", exchange -> {
            // The exact body length is given so the response is sent with that content length and
            // not chunked.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        files.start();
        try {
            reply("message", "(image)", "image", "http://127.0.0.1:" + files.getAddress().getPort() + "/photo.txt");
            open();
            ChatMessage image = MessageManager.getInstance().messages.get(positionOf("(image)"));
            // The test expects the client to read the file and replace the message's image URL
            // with the data URI it holds, before the row shows the picture.
            await(() -> image.getImageUrl().startsWith("data:image/png;base64,"));
            await(() -> ((ImageView) row(positionOf("(image)")).findViewById(R.id.image_message_photo)).getDrawable() != null);
        } finally {
            // Runs even when an assertion fails, so the listening socket is closed before the next
            // test.
            files.stop(0);
        }
    }

    @Test
    public void aScreenOpenedAfterTheAppClosedStartsFromTheKeptSettings() throws Exception {
        HelpchatterTest.freshClient();
        // Built without an intent and with fresh singletons, the activity still starts from the
        // settings that start()'s init saved.
        screen = Robolectric.buildActivity(HelpchatterActivity.class).setup();
        assertFalse(screen.get().isFinishing());
        assertTrue(Helpchatter.getInstance().isInit());

        screen.pause().stop().destroy();
        // With the saved settings gone and the singletons cleared, nothing is left to start from,
        // so the new activity finishes during create.
        app.getSharedPreferences("helpchatter", android.content.Context.MODE_PRIVATE).edit().clear().commit();
        HelpchatterTest.freshClient();
        assertTrue(Robolectric.buildActivity(HelpchatterActivity.class).create().get().isFinishing());
        // The activity was destroyed above, so screen is cleared and stop() does not destroy it
        // again.
        screen = null;
    }

    @Test
    public void ratingRowsOpenTheStoreAndSendTheSurveyScore() throws Exception {
        reply("message", "Rate the app", "askRating", "1");
        reply("message", "Rate the chat", "chatSurvey", "8");
        HelpchatterActivity activity = open();

        row(positionOf("Rate the app")).findViewById(R.id.button_review).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link is the one passed to init.
        assertEquals("market://details?id=com.TryMyGames.DonutsDrift", store.getDataString());
        // The tap also reports an event to the server, and the test waits for it because it
        // travels on the request thread.
        await(() -> !server.events.isEmpty());
        assertEquals("_default_rating", server.events.get(0).get("event"));

        int survey = positionOf("Rate the chat");
        // Each star tap sends one rating, so two stars give ratings of size 1 and then 2.
        row(survey).findViewById(R.id.button_star2).performClick();
        await(() -> server.ratings.size() == 1);
        assertEquals("2", server.ratings.get(0).get("chat_survey"));
        TextView result = row(survey).findViewById(R.id.text_star_result);
        // Two stars show the low-score text together with the feedback button.
        assertEquals(app.getString(R.string.hc_chat_survey_star1_2), result.getText().toString());
        assertEquals(View.VISIBLE, row(survey).findViewById(R.id.button_feedback).getVisibility());

        row(survey).findViewById(R.id.button_star5).performClick();
        await(() -> server.ratings.size() == 2);
        result = row(survey).findViewById(R.id.text_star_result);
        // Five stars show the high-score text and the rate-us block.
        assertEquals(app.getString(R.string.hc_chat_survey_star3_4_5), result.getText().toString());
        assertEquals(View.VISIBLE, row(survey).findViewById(R.id.layout_rate_us).getVisibility());
    }

    @Test
    public void photoAndVideoOpenFromTheirRows() throws Exception {
        reply("message", "(image)", "image", imageDataUri());
        reply("message", "Watch this", "video", server.getUrl() + "/clip.mp4");
        HelpchatterActivity activity = open();

        row(positionOf("(image)")).findViewById(R.id.image_message_photo).performClick();
        Intent photoIntent = shadowOf(activity).getNextStartedActivity();
        PhotoViewActivity photo = Robolectric.buildActivity(PhotoViewActivity.class, photoIntent).setup().get();
        ImageView shown = (ImageView) ((android.view.ViewGroup) photo.findViewById(android.R.id.content)).getChildAt(0);
        assertNotNull(shown.getDrawable());

        row(positionOf("Watch this")).findViewById(R.id.image_message_video).performClick();
        Intent videoIntent = shadowOf(activity).getNextStartedActivity();
        VideoViewActivity video = Robolectric.buildActivity(VideoViewActivity.class, videoIntent).setup().get();
        assertTrue(((android.view.ViewGroup) video.findViewById(android.R.id.content)).getChildAt(0) instanceof VideoView);

        // currentMessage is set before the activity is built without an intent, so the activity
        // takes this message. The short link's id abc123 becomes an autoplaying embed URL loaded
        // into a WebView.
        VideoViewActivity.currentMessage = ChatMessage.create("https://youtu.be/abc123", "Anna", ChatMessage.MessageSource.Server);
        VideoViewActivity web = Robolectric.buildActivity(VideoViewActivity.class).setup().get();
        WebView webView = (WebView) ((android.view.ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://www.youtube.com/embed/abc123?autoplay=1&vq=auto", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void shakePopupSendsTheScreenshotIntoTheConversationOrIsDismissed() throws Exception {
        CustomUnityPlayerActivity game = Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup().get();
        // A fragment standing for the game content, which is checked after the popup closes to
        // confirm it is still added.
        android.app.Fragment gameFragment = new android.app.Fragment();
        game.getFragmentManager().beginTransaction().add(android.R.id.content, gameFragment).commitNow();
        ShakePopupFragment.show(game);
        // Idling runs the fragment transaction so the popup is actually shown before isShowing is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(ShakePopupFragment.isShowing);
        game.findViewById(R.id.button_cancel).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(ShakePopupFragment.isShowing);
        // Cancelling removes only the popup and leaves the game's own fragment in place.
        assertTrue(gameFragment.isAdded());

        ShakePopupFragment.show(game);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        game.findViewById(R.id.button_send_image).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(ShakePopupFragment.isShowing);
        open();
        await(() -> !server.conversation(DeviceInfo.getUdid()).isEmpty());
        // The screenshot is sent as the conversation's first message, with its image as a PNG data
        // URI.
        assertTrue(((String) server.conversation(DeviceInfo.getUdid()).get(0).get("image")).startsWith("data:image/png;base64,"));
    }
}

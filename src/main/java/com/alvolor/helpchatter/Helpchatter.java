package com.alvolor.helpchatter;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.core.util.prefs.Prefs;

/**
 * The help chat's entry: the game initializes it with its app key and the chat server's address,
 * opens the conversation, and hands it chat pushes and the push token. The settings are kept, so
 * a push that arrives before the game has started can still fetch the conversation.
 */
public class Helpchatter {
    static final String NOTIFICATION_CHANNEL_ID = "helpchatter";
    static final int NOTIFICATION_ID = 4273;

    private static Helpchatter instance;

    public String pushToken = "";

    private Context context;
    private boolean init = false;
    private String appKey = "";
    private String serverUrl = "";
    private String username = "";
    private String appName = "";
    private String companyName = "";
    private String appStoreLink = "";

    public static synchronized Helpchatter getInstance() {
        if (instance == null) {
            instance = new Helpchatter();
        }
        return instance;
    }

    /**
     * Starts the chat: serverUrl is the chat server's base address, such as "http://127.0.0.1:8080".
     * Loads the messages an earlier run saved, then sends what is still unsent.
     */
    public static void init(Context context, String appKey, String serverUrl, String username,
                            String appName, String companyName, String appStoreLink) {
        Prefs.init(context);
        Prefs.putString("hcAppKey", appKey);
        Prefs.putString("hcServerUrl", serverUrl);
        Prefs.putString("hcUsername", username);
        Prefs.putString("hcAppName", appName);
        Prefs.putString("hcCompanyName", companyName);
        Prefs.putString("hcAppStoreLink", appStoreLink);
        Prefs.apply();
        getInstance().start(context);
        ServerApiHelper.getInstance().sendUnsentMessages(null);
    }

    /** Starts from the settings the last init kept; false when there are none. */
    static boolean initFromSettings(Context context) {
        Prefs.init(context);
        if (Prefs.getString("hcServerUrl").isEmpty()) {
            return false;
        }
        getInstance().start(context);
        return true;
    }

    /** Takes the kept settings; the stored messages are loaded on the first start only. */
    private void start(Context ctx) {
        boolean first = !init;
        context = ctx.getApplicationContext();
        appKey = Prefs.getString("hcAppKey");
        serverUrl = Prefs.getString("hcServerUrl");
        username = Prefs.getString("hcUsername");
        appName = Prefs.getString("hcAppName");
        companyName = Prefs.getString("hcCompanyName");
        appStoreLink = Prefs.getString("hcAppStoreLink");
        Utilities.getInstance().init(context, "Helpchatter");
        init = true;
        if (first) {
            MessageManager.getInstance().load();
        }
        Utilities.getInstance().fetchPushToken(token -> {
            if (token != null && !token.isEmpty()) pushToken = token;
        });
    }

    /** Opens the conversation screen. */
    public static void openConversation() {
        Context context = getInstance().context;
        context.startActivity(new Intent(context, HelpchatterActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static String getAppKey() {
        return getInstance().appKey;
    }

    /**
     * A chat push: adds the message it carries, fetches the server's new messages into the
     * conversation, saves them, notifies the player with the push's title and message, or the
     * newest message, and shows them on the conversation screen when it is open.
     */
    public static void handleFirebaseMessage(Context context, Bundle data, int smallIcon, int largeIcon) {
        if (!getInstance().isInit() && !initFromSettings(context)) {
            return;
        }
        DownloadCallback fetch = () -> ServerApiHelper.getInstance().fetchMessages(() -> {
            getInstance().notifyPlayer(data, smallIcon, largeIcon);
            HelpchatterActivity screen = HelpchatterActivity.getInstance();
            if (screen != null) {
                screen.runOnUiThread(screen::refreshAll);
            }
        });
        JSONObject pushed = pushedMessage(data);
        if (pushed == null) {
            fetch.onComplete();
        } else {
            MessageManager.getInstance().addMessage(pushed, () -> {
                MessageManager.getInstance().saveMessages();
                fetch.onComplete();
            });
        }
    }

    /** The server message a push's data holds (the keys addMessage reads, sid among them), or null. */
    private static JSONObject pushedMessage(Bundle data) {
        if (data == null || data.getString("sid") == null) {
            return null;
        }
        JSONObject message = new JSONObject();
        try {
            for (String key : data.keySet()) {
                message.put(key, data.getString(key));
            }
            message.put("source", ChatMessage.MessageSource.Server.ordinal());
        } catch (JSONException e) {
            return null;
        }
        return message;
    }

    private void notifyPlayer(Bundle data, int smallIcon, int largeIcon) {
        String title = data != null && data.getString("title") != null ? data.getString("title") : appName;
        String text = data != null ? data.getString("message", data.getString("body")) : null;
        if (text == null) {
            MessageManager messages = MessageManager.getInstance();
            text = messages.getCount() > 0 ? messages.messages.get(messages.getCount() - 1).getMessage() : "";
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    context.getString(R.string.hc_message_list_customer_support_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = new Intent(context, HelpchatterActivity.class);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(smallIcon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon))
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, NOTIFICATION_ID, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    public static void unitySetFirebaseToken(String token) {
        getInstance().pushToken = token;
    }

    public Context getContext() {
        return context;
    }

    public boolean isInit() {
        return init;
    }

    String getServerUrl() {
        return serverUrl;
    }

    public String getUsername() {
        return username;
    }

    public String getAppName() {
        return appName;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getAppStoreLink() {
        return appStoreLink;
    }
}

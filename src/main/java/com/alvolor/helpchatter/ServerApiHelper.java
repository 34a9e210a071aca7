package com.alvolor.helpchatter;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import chat.support.core.device.DeviceInfo;
import chat.support.core.log.Logger;
import sdk.core.util.prefs.Prefs;

/**
 * The chat server's client. Every request carries the app key and this device's id and is signed
 * with Utilities.signJsonParams; requests run one after another off the main thread, and their
 * results come back on the main thread.
 *
 * Server API (paths under Helpchatter's server address):
 * POST /api/messages  send a player's message (a video as a data URI); answers {"sid","timestamp","video"}
 * GET  /api/messages  the conversation's messages after "since"; answers {"messages":[...]}
 * GET  /api/history   up to "count" messages before "before", newest first; answers {"messages":[...]}
 * POST /api/rating    the conversation's survey score
 * POST /api/event     an analytics event
 */
public class ServerApiHelper {
    private static final int TIMEOUT_MS = 15000;
    /** The newest server time GET /api/messages has returned, kept with the other settings. */
    private static final String FETCHED_UNTIL = "hcFetchedUntil";

    /** The outcome of a request: success, and the response body or the error. */
    public interface RequestCallback {
        void onResult(boolean success, String data);
    }

    /** How much of a request's body has been sent, in percent; called on the request's thread. */
    interface UploadProgress {
        void onProgress(int percent);
    }

    private static ServerApiHelper instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean sending = false;

    public static synchronized ServerApiHelper getInstance() {
        if (instance == null) {
            instance = new ServerApiHelper();
        }
        return instance;
    }

    // ---------------------------------------------------------------------------------------------
    // Outgoing messages
    // ---------------------------------------------------------------------------------------------

    /**
     * Adds the player's message to the conversation as unsent, saves it, and sends the unsent
     * messages in order. imageDataUri is "" or the attached image as a data URI.
     */
    public ChatMessage sendMessage(String text, String imageDataUri, DownloadCallback done) {
        ChatMessage chatMessage = MessageManager.getInstance().addClientMessage(
                System.currentTimeMillis(), text, imageDataUri, null);
        MessageManager.getInstance().flush();
        sendUnsentMessages(done);
        return chatMessage;
    }

    /**
     * Sends the unsent messages, oldest first. A confirmed message is dated by the server and saved;
     * on the first failure the rest stay unsent for a later call. done may be null.
     */
    public void sendUnsentMessages(DownloadCallback done) {
        if (sending) {
            if (done != null) done.onComplete();
            return;
        }
        sending = true;
        sendNext(done);
    }

    private void sendNext(DownloadCallback done) {
        ChatMessage chatMessage = MessageManager.getInstance().getFirstUnsent();
        if (chatMessage == null) {
            finishSending(done);
            return;
        }
        if (chatMessage.getState() != null && chatMessage.getState().file != null) {
            executor.execute(() -> {
                String video = readVideo(chatMessage.getState().file);
                // A video that can't be read stays unsent (a save drops it) and holds the others back.
                mainHandler.post(() -> {
                    if (video.isEmpty()) {
                        finishSending(done);
                    } else {
                        send(chatMessage, video, done);
                    }
                });
            });
        } else {
            send(chatMessage, "", done);
        }
    }

    /** The attached video as a data URI, or "" when it can't be read. */
    private static String readVideo(android.net.Uri file) {
        android.content.ContentResolver resolver = Helpchatter.getInstance().getContext().getContentResolver();
        try {
            String type = resolver.getType(file);
            return "data:" + (type == null ? "video/mp4" : type) + ";base64,"
                    + android.util.Base64.encodeToString(readBytes(resolver.openInputStream(file)), android.util.Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.error("Helpchatter", "Video not read: " + e);
            return "";
        }
    }

    /** Sends one message, with its video if any; the upload shows its progress on the message. */
    private void send(ChatMessage chatMessage, String video, DownloadCallback done) {
        JSONObject params = new JSONObject();
        try {
            params.put("sid", String.valueOf(chatMessage.getSid()));
            params.put("username", chatMessage.getSender().getName());
            params.put("message", chatMessage.getMessage());
            params.put("image", chatMessage.getImageUrl());
            params.put("push_token", Helpchatter.getInstance().pushToken);
            if (!video.isEmpty()) {
                params.put("video", video);
            }
        } catch (JSONException e) {
            Logger.error("Helpchatter", "sendMessage error: " + e);
        }
        UploadProgress progress = video.isEmpty() ? null : percent -> {
            chatMessage.setUploadProgress(percent + "%");
            HelpchatterActivity screen = HelpchatterActivity.getInstance();
            if (screen != null) {
                screen.adapter.requestUpdate(chatMessage, false);
            }
        };
        request("POST", Helpchatter.getInstance().getServerUrl() + "/api/messages", signedParams(params).toString(), progress, (success, data) -> {
            if (!success) {
                Logger.warn("Helpchatter", "Message not sent, kept for later: " + data);
                finishSending(done);
                return;
            }
            try {
                JSONObject reply = new JSONObject(data);
                long timestamp = reply.getLong("timestamp");
                MessageManager manager = MessageManager.getInstance();
                // A message still at the end of the list keeps its place; an older unsent one
                // moves to the end, where its date header goes.
                if (manager.isLastMessage(chatMessage)) {
                    manager.updateMessage(chatMessage, timestamp, reply.optString("video"));
                } else {
                    manager.resendMessage(chatMessage, timestamp);
                    if (!reply.optString("video").isEmpty()) {
                        chatMessage.setVideoUrl(reply.optString("video"));
                        chatMessage.clearState();
                    }
                }
                manager.flush();
                sendNext(done);
            } catch (JSONException e) {
                Logger.error("Helpchatter", "sendMessage reply error: " + e);
                finishSending(done);
            }
        });
    }

    private void finishSending(DownloadCallback done) {
        sending = false;
        if (done != null) done.onComplete();
    }

    // ---------------------------------------------------------------------------------------------
    // Incoming messages
    // ---------------------------------------------------------------------------------------------

    /**
     * Fetches the messages newer than the last fetch returned, adds those the conversation does
     * not show yet (a copy of a message still unsent clears its unsent entry), saves them, then
     * sends what is still unsent. A survey that arrives stays pending for the player to score.
     * done runs once, whatever happens.
     */
    public void fetchMessages(DownloadCallback done) {
        HashMap<String, String> params = new HashMap<>();
        String fetchedUntil = Prefs.getString(FETCHED_UNTIL);
        long since = fetchedUntil.isEmpty() ? 0 : Long.parseLong(fetchedUntil);
        params.put("since", String.valueOf(since));
        get("/api/messages", params, (success, data) -> {
            List<JSONObject> messages = success ? readMessages(data) : null;
            if (messages == null) {
                done.onComplete();
                return;
            }
            long newest = since;
            List<JSONObject> notShown = new java.util.ArrayList<>();
            for (JSONObject message : messages) {
                newest = Math.max(newest, message.optLong("timestamp"));
                if (!isShown(message)) notShown.add(message);
            }
            long fetched = newest;
            addEach(notShown.iterator(), true, () -> {
                MessageManager.getInstance().saveMessages();
                Prefs.putString(FETCHED_UNTIL, String.valueOf(fetched));
                Prefs.apply();
                sendUnsentMessages(done);
            });
        });
    }

    /** Whether the conversation already shows the message: an entry with its sid and timestamp. */
    private static boolean isShown(JSONObject message) {
        for (ChatMessage shown : MessageManager.getInstance().messages) {
            if (!shown.isPlaceholderFlag() && shown.getSid() == message.optLong("sid")
                    && shown.getCreatedAt() == message.optLong("timestamp")) return true;
        }
        return false;
    }

    /**
     * Fetches up to count messages older than the oldest one shown, and puts them at the top.
     */
    public void fetchHistory(int count, DownloadCallback done) {
        long before = 0;
        for (ChatMessage chatMessage : MessageManager.getInstance().messages) {
            if (!chatMessage.isPlaceholderFlag() && !chatMessage.isPending()) {
                before = chatMessage.getCreatedAt();
                break;
            }
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("before", String.valueOf(before));
        params.put("count", String.valueOf(count));
        get("/api/history", params, (success, data) -> {
            List<JSONObject> messages = success ? readMessages(data) : null;
            if (messages == null) {
                done.onComplete();
                return;
            }
            addEach(messages.iterator(), false, done);
        });
    }

    /** Adds the messages one after another: each waits for the image download of the one before. */
    private void addEach(Iterator<JSONObject> messages, boolean newer, DownloadCallback done) {
        if (!messages.hasNext()) {
            done.onComplete();
            return;
        }
        JSONObject message = messages.next();
        DownloadCallback next = () -> mainHandler.post(() -> addEach(messages, newer, done));
        if (newer) {
            MessageManager.getInstance().saveDownloadedMessage(message, next);
        } else {
            MessageManager.getInstance().insertMessage(message, next);
        }
    }

    private static List<JSONObject> readMessages(String data) {
        try {
            JSONArray array = new JSONObject(data).getJSONArray("messages");
            List<JSONObject> messages = new java.util.ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                messages.add(array.getJSONObject(i));
            }
            return messages;
        } catch (JSONException e) {
            Logger.error("Helpchatter", "Bad messages reply: " + e);
            return null;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Rating and events
    // ---------------------------------------------------------------------------------------------

    /** Sends the conversation's survey score; callback may be null. */
    public void ratingConversation(int chatSurvey, long createdAt, RequestCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("chat_survey", String.valueOf(chatSurvey));
            params.put("created_at", String.valueOf(createdAt));
        } catch (JSONException e) {
            Logger.error("Helpchatter", "ratingConversation error: " + e);
        }
        post("/api/rating", params, (success, data) -> {
            if (callback != null) callback.onResult(success, data);
        });
    }

    public void tagEvent(String event, String jsonAttrs) {
        JSONObject params = new JSONObject();
        try {
            params.put("event", event);
            params.put("attributes", jsonAttrs);
        } catch (JSONException e) {
            Logger.error("Helpchatter", "tagEvent error: " + e);
        }
        post("/api/event", params, (success, data) -> {
            if (!success) Logger.warn("Helpchatter", "tagEvent failed: " + data);
        });
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP
    // ---------------------------------------------------------------------------------------------

    /** A plain GET of url with the params (or none) as its query; the callback runs on the main thread. */
    public void httpGet(String url, HashMap<String, String> params, RequestCallback callback) {
        String target = params == null ? url : Utilities.getInstance().buildUrl(params, url);
        request("GET", target, null, null, callback);
    }

    private void get(String path, HashMap<String, String> params, RequestCallback callback) {
        JSONObject signed = signedParams(new JSONObject(params));
        HashMap<String, String> query = new HashMap<>();
        try {
            for (Iterator<String> keys = signed.keys(); keys.hasNext(); ) {
                String key = keys.next();
                query.put(key, URLEncoder.encode(signed.optString(key), "UTF-8"));
            }
        } catch (java.io.UnsupportedEncodingException e) {
            Logger.error("Helpchatter", "encoding error: " + e);
        }
        httpGet(Helpchatter.getInstance().getServerUrl() + path, query, callback);
    }

    private void post(String path, JSONObject params, RequestCallback callback) {
        request("POST", Helpchatter.getInstance().getServerUrl() + path, signedParams(params).toString(), null, callback);
    }

    private JSONObject signedParams(JSONObject params) {
        try {
            params.put("app_key", Helpchatter.getAppKey());
            params.put("udid", DeviceInfo.getUdid());
            params.put("sign", Utilities.getInstance().signJsonParams(params));
        } catch (JSONException e) {
            Logger.error("Helpchatter", "signing error: " + e);
        }
        return params;
    }

    private void request(String method, String url, String body, UploadProgress progress, RequestCallback callback) {
        executor.execute(() -> {
            boolean success = false;
            String data;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod(method);
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                if (body != null) {
                    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                    connection.setDoOutput(true);
                    connection.setFixedLengthStreamingMode(bytes.length);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        for (int sent = 0; sent < bytes.length; ) {
                            int chunk = Math.min(64 * 1024, bytes.length - sent);
                            out.write(bytes, sent, chunk);
                            sent += chunk;
                            if (progress != null) progress.onProgress((int) (100L * sent / bytes.length));
                        }
                    }
                }
                int code = connection.getResponseCode();
                success = code >= 200 && code < 300;
                data = read(success ? connection.getInputStream() : connection.getErrorStream());
                if (!success) data = code + " " + data;
            } catch (Exception e) {
                data = e.toString();
            } finally {
                if (connection != null) connection.disconnect();
            }
            boolean ok = success;
            String result = data;
            mainHandler.post(() -> callback.onResult(ok, result));
        });
    }

    private static String read(InputStream in) throws java.io.IOException {
        return in == null ? "" : new String(readBytes(in), StandardCharsets.UTF_8);
    }

    private static byte[] readBytes(InputStream in) throws java.io.IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) != -1) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }
}

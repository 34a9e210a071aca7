package com.alvolor.helpchatter;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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

/**
 * The chat server's client. Every request carries the app key and this device's id and is signed
 * with Utilities2.signJsonParams; requests run one after another off the main thread, and their
 * results come back on the main thread.
 *
 * Server API (paths under Helpchatter's server address):
 * POST /api/messages  send a player's message; answers {"sid","timestamp","video"}
 * GET  /api/messages  the conversation's messages after "since"; answers {"messages":[...]}
 * GET  /api/history   up to "count" messages before "before", newest first; answers {"messages":[...]}
 * POST /api/rating    the conversation's survey score
 * POST /api/event     an analytics event
 */
public class ServerApiHelper {
    private static final int TIMEOUT_MS = 15000;

    /** The outcome of a request: success, and the response body or the error. */
    public interface RequestCallback {
        void onResult(boolean success, String data);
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
        JSONObject params = new JSONObject();
        try {
            params.put("sid", String.valueOf(chatMessage.getSid()));
            params.put("username", chatMessage.getSender().getName());
            params.put("message", chatMessage.getMessage());
            params.put("image", chatMessage.getImageUrl());
            params.put("push_token", Helpchatter.getInstance().pushToken);
        } catch (JSONException e) {
            Logger.error("Helpchatter", "sendMessage error: " + e);
        }
        post("/api/messages", params, (success, data) -> {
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
     * Fetches the messages newer than the last one stored, adds them (a copy of a message of ours
     * marks it sent), saves them, then sends what is still unsent. A survey that arrives stays
     * pending for the player to score. done runs once, whatever happens.
     */
    public void fetchMessages(DownloadCallback done) {
        HashMap<String, String> params = new HashMap<>();
        params.put("since", String.valueOf(MessageManager.getInstance().getLastTimestamp()));
        get("/api/messages", params, (success, data) -> {
            List<JSONObject> messages = success ? readMessages(data) : null;
            if (messages == null) {
                done.onComplete();
                return;
            }
            addEach(messages.iterator(), true, () -> {
                MessageManager.getInstance().saveMessages();
                sendUnsentMessages(done);
            });
        });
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
        String target = params == null ? url : Utilities2.getInstance().buildUrl(params, url);
        request("GET", target, null, callback);
    }

    private void get(String path, HashMap<String, String> params, RequestCallback callback) {
        JSONObject signed = signedParams(new JSONObject(params));
        HashMap<String, String> query = new HashMap<>();
        for (Iterator<String> keys = signed.keys(); keys.hasNext(); ) {
            String key = keys.next();
            query.put(key, signed.optString(key));
        }
        httpGet(Helpchatter.getInstance().getServerUrl() + path, query, callback);
    }

    private void post(String path, JSONObject params, RequestCallback callback) {
        request("POST", Helpchatter.getInstance().getServerUrl() + path, signedParams(params).toString(), callback);
    }

    private JSONObject signedParams(JSONObject params) {
        try {
            params.put("app_key", Helpchatter.getAppKey());
            params.put("udid", DeviceInfo.getUdid());
            params.put("sign", Utilities2.getInstance().signJsonParams(params));
        } catch (JSONException e) {
            Logger.error("Helpchatter", "signing error: " + e);
        }
        return params;
    }

    private void request(String method, String url, String body, RequestCallback callback) {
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
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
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
        if (in == null) return "";
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) != -1) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }
}

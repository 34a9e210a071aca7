/*
 * Stand-in for the help chat's server, a host that can't be had here: a plain HTTP server on
 * 127.0.0.1 (the JDK's own) that keeps each device's conversation in memory. It takes the messages
 * and ratings the app sends, takes the support side's replies posted to it, and hands the
 * conversation back when fetched. Requests must carry a valid signature for the app key it is
 * given (HMAC-SHA256 of the sorted "key=value" parameters). Start it alone with
 *   mvn -q compile exec:java -Dexec.mainClass=chatserver.ChatServer -Dexec.args="8080 APP_KEY"
 * Support replies: POST /api/support/reply {"udid":..,"message":..[,"sender","image","video","askRating","chatSurvey"]}.
 * A video the player sends (a data URI) is stored and served at GET /media/NAME, and its URL
 * answered and kept in the message.
 */
package chatserver;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ChatServer {
    private final String appKey;
    private final Gson gson = new Gson();
    private HttpServer server;
    private long lastTimestamp;
    private long nextSupportSid = 1;

    /** Each device's conversation, oldest first. */
    public final Map<String, List<Map<String, Object>>> conversations = new HashMap<>();
    /** The ratings received, each with its udid, chat_survey and created_at. */
    public final List<Map<String, String>> ratings = Collections.synchronizedList(new ArrayList<>());
    /** The analytics events received. */
    public final List<Map<String, String>> events = Collections.synchronizedList(new ArrayList<>());
    /** The videos players sent, by name. */
    private final Map<String, byte[]> media = new HashMap<>();

    public ChatServer(String appKey) {
        this.appKey = appKey;
    }

    public static void main(String[] args) throws IOException {
        ChatServer chat = new ChatServer(args.length > 1 ? args[1] : "");
        chat.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Chat server stand-in at " + chat.getUrl());
    }

    /** Starts on 127.0.0.1; port 0 takes a free port. */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The support side answers the device's conversation. */
    public synchronized Map<String, Object> reply(String udid, Map<String, String> fields) {
        Map<String, Object> message = message(nextSupportSid++, fields.getOrDefault("message", ""),
                fields.getOrDefault("sender", "Support"), 1, fields);
        conversation(udid).add(message);
        return message;
    }

    public synchronized List<Map<String, Object>> conversation(String udid) {
        return conversations.computeIfAbsent(udid, key -> new ArrayList<>());
    }

    private Map<String, Object> message(long sid, String text, String sender, int source, Map<String, String> fields) {
        lastTimestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 1);
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("sid", sid);
        message.put("timestamp", lastTimestamp);
        message.put("message", text);
        message.put("sender", sender);
        message.put("source", source);
        message.put("image", fields.getOrDefault("image", ""));
        message.put("video", fields.getOrDefault("video", ""));
        message.put("askRating", Integer.parseInt(fields.getOrDefault("askRating", "0")));
        message.put("chatSurvey", Integer.parseInt(fields.getOrDefault("chatSurvey", "0")));
        return message;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        try {
            if (method.equals("GET") && path.startsWith("/media/") && media.containsKey(path.substring(7))) {
                byte[] video = media.get(path.substring(7));
                exchange.getResponseHeaders().set("Content-Type", "video/mp4");
                exchange.sendResponseHeaders(200, video.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(video);
                }
                return;
            }
            Map<String, String> params = method.equals("GET")
                    ? query(exchange.getRequestURI().getRawQuery()) : body(exchange.getRequestBody());
            if (path.equals("/api/support/reply")) {
                respond(exchange, 200, gson.toJson(reply(params.get("udid"), params)));
                return;
            }
            if (!signed(params)) {
                respond(exchange, 403, "{\"error\":\"bad signature\"}");
                return;
            }
            String udid = params.get("udid");
            synchronized (this) {
                if (method.equals("POST") && path.equals("/api/messages")) {
                    String video = params.getOrDefault("video", "");
                    if (video.startsWith("data:")) {
                        String name = "video-" + (media.size() + 1) + ".mp4";
                        media.put(name, Base64.getDecoder().decode(video.substring(video.indexOf(',') + 1)));
                        params.put("video", getUrl() + "/media/" + name);
                    }
                    Map<String, Object> message = message(Long.parseLong(params.get("sid")), params.get("message"),
                            params.get("username"), 0, params);
                    conversation(udid).add(message);
                    respond(exchange, 200, "{\"sid\":" + message.get("sid") + ",\"timestamp\":" + message.get("timestamp")
                            + ",\"video\":" + gson.toJson(message.get("video")) + "}");
                } else if (method.equals("GET") && path.equals("/api/messages")) {
                    long since = Long.parseLong(params.getOrDefault("since", "0"));
                    List<Map<String, Object>> newer = new ArrayList<>();
                    for (Map<String, Object> message : conversation(udid)) {
                        if ((Long) message.get("timestamp") > since) newer.add(message);
                    }
                    respond(exchange, 200, gson.toJson(Collections.singletonMap("messages", newer)));
                } else if (method.equals("GET") && path.equals("/api/history")) {
                    long before = Long.parseLong(params.getOrDefault("before", "0"));
                    int count = Integer.parseInt(params.getOrDefault("count", "10"));
                    List<Map<String, Object>> older = new ArrayList<>();
                    List<Map<String, Object>> all = conversation(udid);
                    for (int i = all.size() - 1; i >= 0 && older.size() < count; i--) {
                        if ((Long) all.get(i).get("timestamp") < before) older.add(all.get(i));
                    }
                    respond(exchange, 200, gson.toJson(Collections.singletonMap("messages", older)));
                } else if (method.equals("POST") && path.equals("/api/rating")) {
                    ratings.add(params);
                    respond(exchange, 200, "{\"ok\":true}");
                } else if (method.equals("POST") && path.equals("/api/event")) {
                    events.add(params);
                    respond(exchange, 200, "{\"ok\":true}");
                } else {
                    respond(exchange, 404, "{\"error\":\"not found\"}");
                }
            }
        } catch (RuntimeException e) {
            respond(exchange, 400, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
        }
    }

    private boolean signed(Map<String, String> params) {
        StringBuilder data = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (entry.getKey().equals("sign")) continue;
            if (data.length() > 0) data.append('&');
            data.append(entry.getKey()).append('=').append(entry.getValue());
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(appKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString().equals(params.get("sign"));
        } catch (Exception e) {
            return false;
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private Map<String, String> body(InputStream in) throws IOException {
        Map<String, String> params = gson.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8),
                new TypeToken<Map<String, String>>() { }.getType());
        return params == null ? new HashMap<>() : params;
    }

    private static void respond(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

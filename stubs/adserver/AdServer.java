/*
 * Stand-in for the video-ad SDK's ad server, a host that can't be had here: a plain HTTP server on
 * 127.0.0.1 (the JDK's own) that answers the requests the SDK makes, from the campaign data and
 * media files it is given, and records what it receives. Init settings name its own address for
 * the other endpoints (campaign list, start view, complete view, analytics); the init URL itself is
 * a fixed default in the SDK, so runs reach this server through the JVM proxy setting
 * (http.proxyHost=127.0.0.1, http.proxyPort=getPort()). The crash-report URL is https: its tunnel
 * (https.proxyHost/https.proxyPort=getTunnelPort()) is recorded and refused, as TLS can't be
 * opened here. Start it alone with
 *   mvn -q compile exec:java -Dexec.mainClass=adserver.AdServer -Dexec.args="8090 campaigns.json media/"
 * where campaigns.json holds a JSON array of campaigns and media/ the files they name
 * (videoUrl http://127.0.0.1:8090/media/NAME).
 */
package adserver;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdServer {
    private final Gson gson = new Gson();
    private final List<Map<String, Object>> campaigns;
    private final Map<String, byte[]> media;
    private HttpServer server;
    private ServerSocket tunnel;
    private int views = 0;

    /** The status the init settings give: ACTIVE turns the SDK on. */
    public volatile String initStatus = "ACTIVE";
    /** Seconds between campaign list refreshes, and between init refreshes. */
    public volatile int ttl = 45;
    public volatile int initTtl = 120;
    /** Every request received, as "METHOD path?query". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** The bodies of start and complete view posts. */
    public final List<String> viewBodies = Collections.synchronizedList(new ArrayList<>());
    /** The https tunnels asked for (the crash reports' host:port). */
    public final List<String> tunnels = Collections.synchronizedList(new ArrayList<>());

    public AdServer(List<Map<String, Object>> campaigns, Map<String, byte[]> media) {
        this.campaigns = campaigns;
        this.media = media;
    }

    public static void main(String[] args) throws IOException {
        List<Map<String, Object>> campaigns = new Gson().fromJson(Files.readString(Paths.get(args[1])),
                new TypeToken<List<Map<String, Object>>>() { }.getType());
        Map<String, byte[]> media = new HashMap<>();
        try (java.util.stream.Stream<Path> files = Files.list(Paths.get(args[2]))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                media.put(file.getFileName().toString(), Files.readAllBytes(file));
            }
        }
        AdServer adServer = new AdServer(campaigns, media);
        adServer.start(Integer.parseInt(args[0]));
        System.out.println("Ad server stand-in at " + adServer.getUrl() + ", tunnel port " + adServer.getTunnelPort());
    }

    /** Starts on 127.0.0.1; port 0 takes a free port. */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread refuser = new Thread(this::refuseTunnels, "ad-server-tunnel");
        refuser.setDaemon(true);
        refuser.start();
    }

    public void stop() {
        server.stop(0);
        try {
            tunnel.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public int getTunnelPort() {
        return tunnel.getLocalPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** The requests received whose path starts with the prefix. */
    public List<String> received(String pathPrefix) {
        List<String> matching = new ArrayList<>();
        synchronized (requests) {
            for (String request : requests) {
                if (request.substring(request.indexOf(' ') + 1).startsWith(pathPrefix)) matching.add(request);
            }
        }
        return matching;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (path.startsWith("/v1/init/")) {
            String url = getUrl();
            Map<String, Object> settings = new LinkedHashMap<>();
            settings.put("status", initStatus);
            settings.put("ttl", ttl);
            settings.put("initTtl", initTtl);
            settings.put("checksumActive", true);
            settings.put("getCampaignsWS", url + "/v1/delivery/[GAME_CODE]/get_campaigns");
            settings.put("startViewWS", url + "/v1/view/start");
            settings.put("completeViewWS", url + "/v1/view/complete");
            settings.put("analyticsWS", url + "/collect?");
            json(exchange, reply(200, settings));
        } else if (path.startsWith("/v1/delivery/")) {
            json(exchange, reply(200, Collections.singletonMap("entities", campaigns)));
        } else if (path.startsWith("/media/") && media.containsKey(path.substring(7))) {
            String name = path.substring(7);
            send(exchange, 200, name.endsWith(".png") ? "image/png" : "video/mp4", media.get(name));
        } else if (path.equals("/v1/view/start")) {
            viewBodies.add(body);
            Map<String, Object> entity = new LinkedHashMap<>();
            entity.put("viewCode", "view-" + (++views));
            entity.put("networkCode", "stand-in");
            json(exchange, reply(201, Collections.singletonMap("entity", entity)));
        } else if (path.equals("/v1/view/complete")) {
            viewBodies.add(body);
            Map<String, Object> entity = new LinkedHashMap<>();
            entity.put("status", body.contains("\"status\":\"OK\"") ? "COMPLETE" : "INCOMPLETE");
            entity.put("rewardAmount", rewardOf(body));
            json(exchange, reply(201, Collections.singletonMap("entity", entity)));
        } else if (path.startsWith("/track") || path.startsWith("/collect")) {
            send(exchange, 200, "text/plain", new byte[0]);
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The reward of the campaign whose code the completed view names. */
    private String rewardOf(String body) {
        for (Map<String, Object> campaign : campaigns) {
            if (body.contains("\"campaignCode\":\"" + campaign.get("campaignCode") + "\"")) {
                return String.valueOf(campaign.get("rewardAmount"));
            }
        }
        return "0";
    }

    private Map<String, Object> reply(int code, Object data) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("code", code);
        reply.put("error", "");
        reply.put("data", data);
        return reply;
    }

    private void json(HttpExchange exchange, Object value) throws IOException {
        send(exchange, 200, "application/json", gson.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void refuseTunnels() {
        while (!tunnel.isClosed()) {
            try (Socket socket = tunnel.accept()) {
                String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1)).readLine();
                if (line != null && line.startsWith("CONNECT ")) {
                    tunnels.add(line.split(" ")[1]);
                }
                socket.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            } catch (IOException e) {
                // closed, or a client that went away
            }
        }
    }
}

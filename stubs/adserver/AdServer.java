/*
 * Stand-in for the video-ad SDK's ad server, a host that can't be had here: a plain HTTP server on
 * 127.0.0.1 (the JDK's own) that answers the requests the SDK makes, from the campaign data and
 * media files it is given, and records what it receives. Init settings name its own address for
 * the other endpoints (campaign list, start view, complete view, analytics); the init URL itself is
 * a fixed default in the SDK, so runs reach this server through the JVM proxy setting
 * (http.proxyHost=127.0.0.1, http.proxyPort=getPort()). The crash-report URL is https: its tunnel
 * (https.proxyHost/https.proxyPort=getTunnelPort()) ends here in TLS, with a self-signed
 * certificate for the report host that keytool makes at the first start; the run trusts it with
 * javax.net.ssl.trustStore=keyStore() and javax.net.ssl.trustStorePassword=KEY_PASSWORD. Init
 * answers the SDK's cached videos that are still in the campaigns, and the newest SDK version
 * when one is given. Start it alone with
 *   mvn -q compile exec:java -Dexec.mainClass=adserver.AdServer
 *       -Dexec.args="8090 stubs/adserver/campaigns.json src/main/resources/res/raw"
 * where campaigns.json holds a JSON array of campaigns and the folder the files they name
 * (videoUrl http://127.0.0.1:8090/media/NAME).
 */
package adserver;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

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
    /** The bodies of the crash reports posted through the tunnel. */
    public final List<String> reports = Collections.synchronizedList(new ArrayList<>());
    /** The newest SDK version and its warning interval in minutes, sent with init when set. */
    public volatile String latestSdkVersion;
    public volatile int updateWarningDelay = 5;
    /** How many of the next start view requests are answered only after the SDK's 3 s timeout. */
    public final AtomicInteger slowStartViews = new AtomicInteger();

    public static final String KEY_PASSWORD = "adserver";
    private static File keyStore;
    private SSLContext tls;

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
        System.out.println("Ad server stand-in at " + adServer.getUrl() + ", tunnel port " + adServer.getTunnelPort()
                + ", certificate in " + keyStore() + " (password " + KEY_PASSWORD + ")");
    }

    /** The keystore of the tunnel's certificate, made with the JDK's keytool once per run. */
    public static synchronized File keyStore() throws IOException {
        if (keyStore == null) {
            File file = File.createTempFile("adserver", ".p12");
            file.delete();
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "adserver", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                    "-dname", "CN=sdkl.examplead.example", "-ext", "SAN=dns:sdkl.examplead.example",
                    "-storetype", "PKCS12", "-keystore", file.toString(), "-storepass", KEY_PASSWORD)
                    .redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            try {
                if (keytool.waitFor() != 0) throw new IOException("keytool failed");
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            file.deleteOnExit();
            keyStore = file;
        }
        return keyStore;
    }

    /** Starts on 127.0.0.1; port 0 takes a free port. */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        try (InputStream in = new FileInputStream(keyStore())) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, KEY_PASSWORD.toCharArray());
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, KEY_PASSWORD.toCharArray());
            tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), null, null);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread tunnels = new Thread(this::acceptTunnels, "ad-server-tunnel");
        tunnels.setDaemon(true);
        tunnels.start();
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
            settings.put("videos", cachedVideosStillServed(body));
            if (latestSdkVersion != null) {
                settings.put("AndroidLatestSDKVersion", latestSdkVersion);
                settings.put("AndroidLatestSDKVersionWarningDelay", updateWarningDelay);
            }
            json(exchange, reply(200, settings));
        } else if (path.startsWith("/v1/delivery/")) {
            json(exchange, reply(200, Collections.singletonMap("entities", campaigns)));
        } else if (path.startsWith("/media/") && media.containsKey(path.substring(7))) {
            String name = path.substring(7);
            send(exchange, 200, name.endsWith(".png") ? "image/png" : "video/mp4", media.get(name));
        } else if (path.equals("/v1/view/start")) {
            viewBodies.add(body);
            if (slowStartViews.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
                try {
                    Thread.sleep(4000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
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

    /** The videos the SDK has cached (init's cachedVideos) whose campaign is still served. */
    private List<Map<String, Object>> cachedVideosStillServed(String body) {
        List<Map<String, Object>> kept = new ArrayList<>();
        Map<String, Object> init = gson.fromJson(body, new TypeToken<Map<String, Object>>() { }.getType());
        Object cached = init == null ? null : init.get("cachedVideos");
        if (cached instanceof List) {
            for (Object video : (List<?>) cached) {
                Map<?, ?> entry = (Map<?, ?>) video;
                for (Map<String, Object> campaign : campaigns) {
                    if (String.valueOf(campaign.get("advertCode")).equals(entry.get("advertCode"))
                            && String.valueOf(campaign.get("videoId")).equals(entry.get("videoId"))) {
                        Map<String, Object> keep = new LinkedHashMap<>();
                        keep.put("advertCode", entry.get("advertCode"));
                        keep.put("videoId", entry.get("videoId"));
                        kept.add(keep);
                        break;
                    }
                }
            }
        }
        return kept;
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

    /** Ends each CONNECT tunnel in TLS and records the crash report posted through it. */
    private void acceptTunnels() {
        while (!tunnel.isClosed()) {
            try (Socket socket = tunnel.accept()) {
                String connect = readHead(socket.getInputStream()).get(0);
                if (!connect.startsWith("CONNECT ")) continue;
                socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                try (SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(socket, null, socket.getPort(), false)) {
                    secure.setUseClientMode(false);
                    InputStream in = secure.getInputStream();
                    List<String> head = readHead(in);
                    reports.add(new String(readBody(in, head), StandardCharsets.UTF_8));
                    secure.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                            .getBytes(StandardCharsets.ISO_8859_1));
                }
            } catch (IOException | RuntimeException e) {
                // closed, or a client that went away
            }
        }
    }

    /** The request line and header lines, up to the empty line. */
    private static List<String> readHead(InputStream in) throws IOException {
        List<String> lines = new ArrayList<>();
        String line;
        while (!(line = readLine(in)).isEmpty()) lines.add(line);
        if (lines.isEmpty()) throw new IOException("no request");
        return lines;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }

    /** The body, chunked or of the given length. */
    private static byte[] readBody(InputStream in, List<String> head) throws IOException {
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        for (String header : head) {
            String lower = header.toLowerCase();
            if (lower.startsWith("content-length:")) {
                body.write(in.readNBytes(Integer.parseInt(header.substring(15).trim())));
            } else if (lower.startsWith("transfer-encoding:") && lower.contains("chunked")) {
                int size;
                while ((size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0) {
                    body.write(in.readNBytes(size));
                    readLine(in);
                }
            }
        }
        return body.toByteArray();
    }
}

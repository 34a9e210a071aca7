package com.renriria.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the ad server, its JavaScript core and its creatives, which can't be had here
 * (compiled with the tests: it needs Robolectric). It plays their part in the web views the SDK
 * drives (through ShadowAdWebView): the boot page at BOOT_URL loads, and any other page of its
 * host fails to load; the core answers start, loadAd, manifestConfiguration and updateStatus with the
 * fm:// URLs and values the core would send; and a creative asked to load reports that it is
 * shown when its request is one the core loaded, else that showing failed. Anything else a
 * creative sends is sent by creativeSends. Its addresses are settings on 127.0.0.1.
 */
public class StandInAdServer {
    private static final String HOST = "http://127.0.0.1:9/";
    public static final String BOOT_URL = HOST + "boot.html";
    public static final String SERVER_URL = "http://127.0.0.1:9/ad_server";
    public static final String MANIFEST_URL = "http://127.0.0.1:9/manifest.json";
    private static final Pattern LOAD_AD = Pattern.compile("window\\.fm\\.loadAd\\('([^']*)', '([^']*)', '([^']*)'\\);");

    /** Every script the SDK ran, oldest first. */
    public static final List<String> scripts = new ArrayList<>();
    /** Ad units that get no ad. */
    public static final Set<String> noFillUnits = new HashSet<>();
    /** The requests the core loaded an ad for. */
    private static final Set<String> loaded = new HashSet<>();
    public static String manifest = "{\"configuration\":{\"banners\":{\"globalRefreshInterval\":45,"
            + "\"adzones\":[{\"id\":\"banner-refresh\",\"refreshInterval\":30}]}}}";

    public static void reset() {
        scripts.clear();
        noFillUnits.clear();
        loaded.clear();
    }

    static void onLoad(WebView view, String url) {
        if (url != null && url.startsWith(BOOT_URL)) {
            post(() -> shadowOf(view).getWebViewClient().onPageFinished(view, url));
        } else if (url != null && url.startsWith(HOST)) {
            post(() -> shadowOf(view).getWebViewClient().onReceivedError(view, pageRequest(url), notFound()));
        }
    }

    static void onScript(WebView view, String script, ValueCallback<String> callback) {
        scripts.add(script);
        Matcher loadAd = LOAD_AD.matcher(script);
        if (script.startsWith("window.fm.start(")) {
            post(() -> creativeSends(view, "fm://loadsuccess"));
        } else if (loadAd.matches()) {
            String event = noFillUnits.contains(loadAd.group(2)) ? "loadadfailure" : "loadadsuccess";
            if (event.equals("loadadsuccess")) loaded.add(loadAd.group(1));
            post(() -> creativeSends(view, "fm://" + event + "?identifier=" + loadAd.group(1)));
        } else if (script.equals("window.fm.load();")) {
            Object request = shadowOf(view).getJavascriptInterface("showRequest");
            boolean known = request instanceof CoreJavascriptInterface && loaded.contains(((CoreJavascriptInterface) request).identifier());
            post(() -> creativeSends(view, known ? "fm://showadsuccess" : "fm://showadfailure"));
        } else if (script.equals("window.fm.manifestConfiguration();") && callback != null) {
            post(() -> callback.onReceiveValue(manifest));
        } else if (script.startsWith("window.fm.updateStatus(") && callback != null) {
            post(() -> callback.onReceiveValue("ok"));
        }
    }

    /** The page in the web view navigates to the URL, as the core or a creative does to talk to the SDK. */
    public static boolean creativeSends(WebView view, String url) {
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    private static WebResourceRequest pageRequest(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    private static WebResourceError notFound() {
        return new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_FILE_NOT_FOUND; }
            @Override public CharSequence getDescription() { return "not served here"; }
        };
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}

package com.renriria.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the ad server, its JavaScript core and its creatives, which can't be had here. It
 * plays their part in the web views the SDK drives (through ShadowAdWebView): the boot page loads,
 * the core answers start, loadAd, manifestConfiguration and updateStatus with the fm:// URLs and
 * values the core would send, and a creative asked to load reports that it is shown. Anything
 * else a creative sends is sent by creativeSends. Its addresses are settings on 127.0.0.1.
 */
public class StandInAdServer {
    public static final String BOOT_URL = "http://127.0.0.1:9/boot.html";
    public static final String SERVER_URL = "http://127.0.0.1:9/ad_server";
    public static final String MANIFEST_URL = "http://127.0.0.1:9/manifest.json";
    private static final Pattern LOAD_AD = Pattern.compile("window\\.fm\\.loadAd\\('([^']*)', '([^']*)', '([^']*)'\\);");

    /** Every script the SDK ran, oldest first. */
    public static final List<String> scripts = new ArrayList<>();
    /** Ad units that get no ad. */
    public static final Set<String> noFillUnits = new HashSet<>();
    public static boolean coreFailsToLoad = false;
    public static String manifest = "{\"configuration\":{\"banners\":{\"globalRefreshInterval\":45,"
            + "\"adzones\":[{\"id\":\"banner-refresh\",\"refreshInterval\":30}]}}}";

    public static void reset() {
        scripts.clear();
        noFillUnits.clear();
        coreFailsToLoad = false;
    }

    static void onLoad(WebView view, String url) {
        if (url != null && url.startsWith(BOOT_URL)) {
            post(() -> shadowOf(view).getWebViewClient().onPageFinished(view, url));
        }
    }

    static void onScript(WebView view, String script, ValueCallback<String> callback) {
        scripts.add(script);
        Matcher loadAd = LOAD_AD.matcher(script);
        if (script.startsWith("window.fm.start(")) {
            post(() -> creativeSends(view, coreFailsToLoad ? "fm://loadfailure" : "fm://loadsuccess"));
        } else if (loadAd.matches()) {
            String event = noFillUnits.contains(loadAd.group(2)) ? "loadadfailure" : "loadadsuccess";
            post(() -> creativeSends(view, "fm://" + event + "?identifier=" + loadAd.group(1)));
        } else if (script.equals("window.fm.load();")) {
            post(() -> creativeSends(view, "fm://showadsuccess"));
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

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}

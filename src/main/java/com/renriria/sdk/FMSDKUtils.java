/*
 * Static helpers that keep no state beyond the version constant, and the class cannot be
 * instantiated. Both script variants funnel into evaluateJavascript, which starts the script at
 * once on the main looper and otherwise posts it there. From another thread, a true result means
 * the script was queued, not that it has run. The two network helpers share one active-network
 * lookup, and a null context counts as no network rather than an exception.
 */
package com.renriria.sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.webkit.ValueCallback;
import android.webkit.WebView;

/**
 * The SDK's helpers: versions and device facts, JavaScript on a WebView's UI thread, network state,
 * location, and unit conversions.
 */
class FMSDKUtils {
    /**
     * The only value getVersion returns.
     */
    static final String SDK_VERSION = "1.0.0";

    /** The connection types the core is told about, by ConnectivityManager's type values. */
    enum NetworkType {
        /**
         * Returned when there is no connected network; the loop in getActiveNetworkType still
         * compares this -1 against the info's type.
         */
        NONE(-1),
        MOBILE(ConnectivityManager.TYPE_MOBILE),
        WIFI(ConnectivityManager.TYPE_WIFI),
        ETHERNET(ConnectivityManager.TYPE_ETHERNET);

        private final int type;

        NetworkType(int type) {
            this.type = type;
        }

        int getType() {
            return type;
        }
    }

    private FMSDKUtils() {
    }

    static String getVersion() {
        return SDK_VERSION;
    }

    static String getModel() {
        return Build.MODEL;
    }

    static String getApplicationPackageName(Context context) {
        return context == null ? null : context.getPackageName();
    }

    /**
     * Runs the script on the view's UI thread; the result, if any, reaches the callback. False for
     * a null view or script.
     */
    static boolean evaluateJavascript(final String script, final WebView webView, final String tag,
                                      final ValueCallback<String> callback) {
        // Nothing is posted in this case, so the callback is never invoked.
        if (webView == null || script == null) {
            AdZoneLogger.sharedLogger().debug(tag, "Cannot run script on an empty web view: " + script);
            return false;
        }
        AdZoneLogger.sharedLogger().debug(tag, "Evaluating " + script);
        Runnable run = new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(script, callback);
            }
        };
        // WebView calls belong on the main thread, so work from any other looper is posted there
        // with a fresh Handler each time.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            run.run();
        } else {
            new Handler(Looper.getMainLooper()).post(run);
        }
        return true;
    }

    /** Like evaluateJavascript, for a script whose result the callback needs. */
    static boolean evaluateJavascriptForResult(String script, WebView webView, String tag, ValueCallback<String> callback) {
        return evaluateJavascript(script, webView, tag, callback);
    }

    /** Runs the script and ignores its result. */
    static boolean injectJavascript(String script, WebView webView, String tag) {
        return evaluateJavascript(script, webView, tag, null);
    }

    static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    static NetworkType getActiveNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || !info.isConnected()) {
            return NetworkType.NONE;
        }
        // Maps the Android type back to the enum constant that carries the same int.
        for (NetworkType type : NetworkType.values()) {
            if (type.getType() == info.getType()) {
                return type;
            }
        }
        // A connected network of a type no constant carries, such as
        // ConnectivityManager.TYPE_BLUETOOTH, is reported as MOBILE.
        return NetworkType.MOBILE;
    }

    private static NetworkInfo activeNetwork(Context context) {
        if (context == null) return null;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service gives null, which both callers treat as not connected.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /** The newest last-known location of any provider, or null without location permission. */
    static Location getRecentKnownLocation(Context context) {
        // Either the fine or the coarse grant is enough to go on.
        if (context == null
                || (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            return null;
        }
        Location best = null;
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Only enabled providers are asked.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                // The newest fix wins. For example, a gps fix at time 1000 and a network fix at
                // 2000 yield the network one. On equal times the earlier provider's fix is kept.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            AdZoneLogger.sharedLogger().debug("FMSDKUtils", "No location: " + e.getMessage());
        }
        return best;
    }

    static int convertToDips(int pixels, DisplayMetrics metrics) {
        // Rounds to the nearest dip, e.g. 1080 px at density 2.75 is 392.7, so 393.
        return Math.round(pixels / metrics.density);
    }

    static int convertToPixels(int dips, DisplayMetrics metrics) {
        // The reverse rounding, e.g. 100 dips at density 2.75 is 275 px.
        return Math.round(dips * metrics.density);
    }

    static boolean bitMaskHasFlag(int mask, int flag) {
        // True only if every bit of flag is set. Mask 0b0110 with flag 0b0010 is true, with flag
        // 0b1010 false; a zero flag is always true.
        return (mask & flag) == flag;
    }
}

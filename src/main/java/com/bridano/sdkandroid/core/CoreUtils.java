package com.bridano.sdkandroid.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Internal class used to define utilities functions, which could be used from all parts of the
 * SDK
 *
 */
public final class CoreUtils {
    public static final String WAKE_LOCK_PERMISSION = "android.permission.WAKE_LOCK";

    /**
     * The Z is a quoted literal, not an offset, so the formatter must be set to UTC for the output
     * to be correct. There are no milliseconds.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    private CoreUtils() {
    }

    /**
     * Internal function used to retrieve the network activity (wifi or 3G)
     *
     * @param context : current context
     * @return : return true if the Internet is available, false if not
     */
    public static boolean isNetworkAvailable(Context context) {
        try {
            if (context != null) {
                ConnectivityManager connectivityManager
                        = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    // A network that is still connecting counts as available.
                    if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // Treated as no network available
        }
        // A null context, a missing service, no active network or any exception all yield false.
        return false;
    }

    /**
     * Internal function used to know if the developer wants to start the SDK in offline mode or
     * not
     *
     * @param sdk : SDK instance
     * @return : return true if it's the offline mode. Return false if not
     */
    public static boolean isOfflineMode(BridaNoSdk sdk) {
        // Offline mode is recognised only by this exact app key. A null key is not offline.
        return (sdk != null && sdk.getAppKey() != null && sdk.getAppKey().equals("*-VCOfflineMode-*"));
    }

    /**
     * Used to get the current UTC date
     *
     * @param locale : locale used to format the date
     * @return : return the date and time in a UTC format
     */
    static String formatUtcTimestamp(Locale locale) {
        String result = "";
        // A null locale returns an empty string rather than a timestamp.
        if (locale != null) {
            TimeZone tz = TimeZone.getTimeZone("UTC");
            // A new formatter is created on each call, so no SimpleDateFormat instance, which is
            // not thread-safe, is shared.
            SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT, locale); // Quoted "Z" to indicate UTC, no timezone offset
            df.setTimeZone(tz);

            GregorianCalendar gc = new GregorianCalendar(tz);
            gc.setTime(new Date());
            result = df.format(gc.getTime());
        }
        return result;
    }

    /**
     * Used to know if the current context has the corresponding permission
     *
     * @param permission : permission to allow from the AndoridManifest.xml
     * @param context : current context
     * @return : return true if the permission has been allowed in AndroidManifest.xml. Return false
     * if not
     */
    public static boolean hasPermission(String permission, Context context) {
        // A null or empty permission returns false without querying the context.
        return (context != null && permission != null && !permission.isEmpty()
                && context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
    }
}

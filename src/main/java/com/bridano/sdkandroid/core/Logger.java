/*
 * Wraps android.util.Log with a level filter. log writes only when the caller passes canLogEx true
 * and the message is not empty, while logError always writes non-null messages under the fixed
 * tag.
 */
package com.bridano.sdkandroid.core;

import android.util.Log;

public final class Logger {

    private final static String TAG = "com.bridano.sdkandroid";
    private final static boolean DEBUG = false;

    public enum LogLevel {LOG_ERROR, LOG_INFO, LOG_VERBOSE, LOG_DEV}

    // constructor
    private Logger() {
        super();
    }

    public static void log(final boolean canLogEx, final String TAG, String msg, final LogLevel logLevel) {
        // A null or empty error message becomes a generic text, so log(true, tag, "", LOG_ERROR)
        // still writes "An unknown error has occurred.".
        if (logLevel.equals(LogLevel.LOG_ERROR) && (msg == null || msg.equals("")))
            msg = "An unknown error has occurred.";
        if (msg != null && !msg.equals("") && canLogEx)
            switch (logLevel) {
                case LOG_ERROR:
                    Log.e(TAG, msg);
                    break;
                case LOG_INFO:
                    Log.i(TAG, msg);
                    break;
                case LOG_VERBOSE:
                    Log.v(TAG, msg);
                    break;
                // LOG_DEV falls here, so developer messages are never printed.
                default:
                    break;
            }
    }

    public static void logError(final String errorMsg) {
        if (errorMsg != null)
            Log.e(Logger.TAG, "[VC][ERROR] " + errorMsg);
    }
}

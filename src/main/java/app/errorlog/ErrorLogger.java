package app.errorlog;

import android.util.Log;

/**
 * Writes the chat's error reports to the Android log.
 */
public final class ErrorLogger {
    private static final ErrorLogger instance = new ErrorLogger();

    public static ErrorLogger getInstance() {
        return instance;
    }

    public void logError(String tag, String message) {
        Log.e(tag, message);
    }

    public void logException(String tag, String message, Exception e) {
        Log.e(tag, message, e);
    }
}

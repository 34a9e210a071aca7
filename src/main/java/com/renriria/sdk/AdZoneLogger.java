/*
 * Formats SDK log messages, filters them by level, and sends each accepted one first to a console
 * callback registered in AdZoneConfigurations and then to the Android log. Each public level
 * method calls buildMessage, which drops empty input and any message above the threshold that
 * resolveLogLevel derives from the global level and the level registered for the sub-tag. A null
 * or empty result ends the call with no output. One eagerly created instance is shared through
 * sharedLogger.
 */
package com.renriria.sdk;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

/**
 * Class AdZoneLogger
 *
 * SDK logs are directed to the Android log and to the registered console log callback
 *
 */
public class AdZoneLogger {

    /**
     * Created when the class loads, so sharedLogger never returns null and needs no lazy
     * initialisation.
     */
    private static final AdZoneLogger instance = new AdZoneLogger();

    private static final String TAG = "AdZone";

    private AdZoneLogger() {
    }

    public static AdZoneLogger sharedLogger() {
        return instance;
    }

    public void debug(String subTag, String message) {
        String logMessage = buildMessage(ELogLevel.DEBUG, subTag, message);
        if (TextUtils.isEmpty(logMessage))
            return;

        notifyConsoleCallback(ELogLevel.DEBUG.toString(), logMessage);

        // Only debug uses the fixed TAG as the Android log tag; the other levels use subTag as the
        // tag.
        Log.d(TAG, logMessage);
    }

    public void info(String subTag, String message) {
        String logMessage = buildMessage(ELogLevel.INFO, subTag, message);
        if (TextUtils.isEmpty(logMessage))
            return;

        notifyConsoleCallback(ELogLevel.INFO.toString(), logMessage);

        Log.i(subTag, logMessage);
    }

    public void error(String subTag, String message) {
        String logMessage = buildMessage(ELogLevel.ERROR, subTag, message);
        if (TextUtils.isEmpty(logMessage))
            return;

        notifyConsoleCallback(ELogLevel.ERROR.toString(), logMessage);

        Log.e(subTag, logMessage);
    }

    public void warning(String subTag, String message) {
        String logMessage = buildMessage(ELogLevel.WARNING, subTag, message);
        if (TextUtils.isEmpty(logMessage))
            return;

        notifyConsoleCallback(ELogLevel.WARNING.toString(), logMessage);

        Log.w(subTag, logMessage);
    }

    public void log(String subTag, String message) {
        String logMessage = buildMessage(ELogLevel.LOG, subTag, message);
        if (TextUtils.isEmpty(logMessage))
            return;

        notifyConsoleCallback(ELogLevel.LOG.toString(), logMessage);

        Log.v(subTag, logMessage);
    }

    /**
     * True only when both strings are non-null and non-empty, as tested by TextUtils.isEmpty.
     */
    boolean isNonEmptyPair(String subTag, String message) {
        return !(TextUtils.isEmpty(subTag) || TextUtils.isEmpty(message));
    }

    String buildMessage(ELogLevel level, String subTag, String message) {

        String logMessage = null;

        if (isNonEmptyPair(subTag, message) && level != null) {
            ELogLevel logLevel = resolveLogLevel(subTag);
            // A message passes when its level's int value is at most the resolved threshold, so a
            // higher threshold lets more levels through; for example, with a threshold of 3, a
            // level of 2 is kept and a level of 4 leaves logMessage null.
            if (level.getIntValue() <= logLevel.getIntValue()) {
                logMessage = String.format("[%s - %s] %s", level.toString(), subTag, message);
            }
        }

        return logMessage;
    }

    /*
    resolve Log level based on the Log Subtag. If a specific ELogLevel is registered for the particular subTag the resolved level will be
    the one of global log level and registered level with the higher int value. Else global ELogLevel is returned
     */
    ELogLevel resolveLogLevel(String subTag) {

        ELogLevel globalLogLevel = AdZoneConfigurations.sharedConfigurations().getGlobalLogLevel();
        ELogLevel registeredLogLevel = AdZoneConfigurations.sharedConfigurations().getRegisteredGroupLogLevel(subTag);

        ELogLevel resolvedLogLevel;

        // A registered level can only widen the global threshold, never narrow it: global 2 with
        // registered 4 resolves to 4, and global 4 with registered 2 stays 4.
        if (registeredLogLevel != null) {
            if (registeredLogLevel.getIntValue() <= globalLogLevel.getIntValue()) {
                resolvedLogLevel = globalLogLevel;
            } else {
                resolvedLogLevel = registeredLogLevel;
            }
        } else {
            resolvedLogLevel = globalLogLevel;
        }

        return resolvedLogLevel;
    }

    void notifyConsoleCallback(String level, String message) {
        if (isNonEmptyPair(level, message)) {
            // The callback is looked up on every call, so registering or removing it affects the
            // next message; it runs synchronously on the logging thread through handleMessage, not
            // through a Handler queue.
            Handler.Callback callback = AdZoneConfigurations.sharedConfigurations().getRegisteredCallback("privateCallbacks.consoleLogCallback");
            if (callback != null) {
                HashMap<String, String> eventData = new HashMap<>();
                eventData.put("level", level);
                eventData.put("message", message);

                Message msg = new Message();
                msg.obj = eventData;
                callback.handleMessage(msg);
            }
        }

    }


}

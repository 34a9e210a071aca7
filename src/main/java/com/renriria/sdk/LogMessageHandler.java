/*
 * Relays log messages sent by the creative under the "log" scheme to the SDK logger. register
 * binds the names log, warn, debug and error to the matching logger levels, each taking its text
 * from the URI's message query parameter. The "*" entry goes to a warning that logs the whole URI.
 */
package com.renriria.sdk;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.webkit.WebView;

/**
 * Forwards the creative's "log" scheme messages to the SDK logger.
 */
class LogMessageHandler {

    /**
     * Returns false and registers nothing for a null hub; there is no other failure path.
     */
    static boolean register(MessageHub hub) {
        if (hub == null) {
            AdZoneLogger.sharedLogger().info("LOG", "Failed to register MoPub handler, empty message handler.");
            return false;
        }
        final LogMessageHandler logHandler = new LogMessageHandler();
        final SchemeMessageHandler sh = new SchemeMessageHandler();

        sh.addCallback("log", new MessageCallback<WebView, Uri>() {
            @Override
            public void handle(WebView targetView, Uri targetUri) {
                logHandler.onLog(targetUri);
            }
        });

        sh.addCallback("warn", new MessageCallback<WebView, Uri>() {
            @Override
            public void handle(WebView targetView, Uri targetUri) {
                logHandler.onWarn(targetUri);
            }
        });

        sh.addCallback("debug", new MessageCallback<WebView, Uri>() {
            @Override
            public void handle(WebView targetView, Uri targetUri) {
                logHandler.onDebug(targetUri);
            }
        });

        sh.addCallback("error", new MessageCallback<WebView, Uri>() {
            @Override
            public void handle(WebView targetView, Uri targetUri) {
                logHandler.onError(targetUri);
            }});

        sh.addCallback("*", new MessageCallback<WebView, Uri>() {
            @Override
            public void handle(WebView targetView, Uri targetUri) {
                logHandler.onUnknown(targetUri);
            }});

        hub.registerHandler("log", sh);
        return true;
    }

    /**
     * Unlike the named levels, this logs the full URI rather than its message parameter, so
     * unexpected names stay visible.
     */
    private void onUnknown(final Uri uri) {
        AdZoneLogger.sharedLogger().warning("LOG", "Unknown Message: " + uri.toString());
    }

    private void onError(final Uri uri) {
        AdZoneLogger.sharedLogger().error("LOG", extractMessage(uri));
    }

    private void onDebug(final Uri uri) {
        AdZoneLogger.sharedLogger().debug("LOG", extractMessage(uri));
    }

    private void onWarn(final Uri uri) {
        AdZoneLogger.sharedLogger().warning("LOG", extractMessage(uri));
    }

    private void onLog(final Uri uri) {
        AdZoneLogger.sharedLogger().log("LOG", extractMessage(uri));
    }

    /**
     * Returns null when the message parameter is absent; for example, a URI with query
     * message=ready yields "ready", decoded.
     */
    private String extractMessage(@NonNull final Uri uri) {
        return uri == null ? null : uri.getQueryParameter("message");
    }
}

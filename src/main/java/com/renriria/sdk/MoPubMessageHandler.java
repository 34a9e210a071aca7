/*
 * Registers a "mopub" scheme on the message hub, backed by one MoPubMessageHandler bound to the
 * given ad request and captured by both callbacks. The "failload" host reports a load failure on
 * that ad request, and every other host only logs a warning. When either argument is null, nothing
 * is registered and register returns false.
 */
package com.renriria.sdk;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.webkit.WebView;

class MoPubMessageHandler {

    private AdRequest adRequest;

    private MoPubMessageHandler(AdRequest adRequest) {
        this.adRequest = adRequest;
    }

    /**
     * Returns true only when both arguments are non-null; a null argument is logged at info level
     * and leaves the hub unchanged.
     */
    static boolean register(@NonNull MessageHub messageHub, @NonNull final AdRequest adRequest) {
        boolean success = false;
        if (messageHub == null) {
            AdZoneLogger.sharedLogger().info("MoPubMessageHandler", "Failed to register MoPub handler, empty message handler.");
        } else if (adRequest == null) {
            AdZoneLogger.sharedLogger().info("MoPubMessageHandler", "Failed to register MoPub handler, empty ad request.");
        } else {
            final MoPubMessageHandler moPubHandler = new MoPubMessageHandler(adRequest);
            SchemeMessageHandler messageHandler = new SchemeMessageHandler();
            messageHandler.addCallback("failload", new MessageCallback<WebView, Uri>() {
                @Override
                public void handle(WebView webView, Uri target) {
                    moPubHandler.onLoadFailed(target);
                }
            });

            // MessageHub.dispatch looks up "*" when no callback matches the URI host, so every
            // mopub host other than failload ends up here.
            messageHandler.addCallback("*", new MessageCallback<WebView, Uri>() {
                @Override
                public void handle(WebView webView, Uri target) {
                    moPubHandler.logFallback(target);
                }
            });

            messageHub.registerHandler("mopub", messageHandler);
            success = true;
        }

        return success;
    }

    /**
     * Fallback for mopub messages without a dedicated handler.
     */
    private void logFallback(Uri target) {
        if (target != null) {
            AdZoneLogger.sharedLogger().warning("MoPubMessageHandler", "Fallback Message on : " + target.toString());
        } else {
            AdZoneLogger.sharedLogger().warning("MoPubMessageHandler", "Fallback Message on empty Uri");
        }
    }

    /**
     * Callback on ad load failure from client/ webview.
     */
    private void onLoadFailed(Uri target) {
        // handle load failure
        if (target != null) {
            AdZoneLogger.sharedLogger().warning("MoPubMessageHandler", "Fail load " + target.toString());
        }
        // The failure is reported with E_30401 even for a null target; only the log line is
        // skipped.
        adRequest.notifyLoadFailure(AdZoneError.E_30401);
    }
}

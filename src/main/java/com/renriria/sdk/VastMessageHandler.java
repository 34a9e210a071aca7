/*
 * register ties a new handler to one ad request and serves the hub's "vast" scheme with two
 * callbacks. failload logs a warning and reports E_30401 to the request; the "*" fallback only
 * logs the URI. With a null hub or request, nothing is registered and false is returned.
 */
package com.renriria.sdk;

import android.net.Uri;
import android.webkit.WebView;

/**
 * Serves the "vast" scheme of video creatives: failload fails the request, and every other
 * message is logged.
 */
class VastMessageHandler {

    private final AdRequest adRequest;

    private VastMessageHandler(AdRequest adRequest) {
        this.adRequest = adRequest;
    }

    static boolean register(MessageHub messageHub, AdRequest adRequest) {
        if (messageHub == null || adRequest == null) {
            AdZoneLogger.sharedLogger().info("VastMessageHandler", "Failed to register VAST handler, empty message handler or ad request.");
            return false;
        }
        // Final so both anonymous callbacks can capture it; it lives as long as they do.
        final VastMessageHandler vastHandler = new VastMessageHandler(adRequest);
        SchemeMessageHandler messageHandler = new SchemeMessageHandler();
        // Names are lower-cased on both add and lookup, so a host sent as "failLoad" also reaches
        // this callback.
        messageHandler.addCallback("failload", new MessageCallback<WebView, Uri>() {
            @Override
            public void handle(WebView webView, Uri target) {
                vastHandler.onLoadFailed(target);
            }
        });
        messageHandler.addCallback("*", new MessageCallback<WebView, Uri>() {
            @Override
            public void handle(WebView webView, Uri target) {
                vastHandler.logFallback(target);
            }
        });
        // Registering after both callbacks are added means the hub never sees a handler without
        // its failure callback.
        messageHub.registerHandler("vast", messageHandler);
        return true;
    }

    private void logFallback(Uri target) {
        AdZoneLogger.sharedLogger().warning("VastMessageHandler", "Fallback Message on : " + target);
    }

    private void onLoadFailed(Uri target) {
        AdZoneLogger.sharedLogger().warning("VastMessageHandler", "Fail load " + target);
        // Only the request learns of the failure; the creative's URI is only logged.
        adRequest.notifyLoadFailure(AdZoneError.E_30401);
    }
}

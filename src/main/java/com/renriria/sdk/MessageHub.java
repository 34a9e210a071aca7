package com.renriria.sdk;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Central webview javascript message routing component.
 */
class MessageHub {

    final AdRequest adRequest;
    private Map<String, SchemeMessageHandler> handlersByScheme;
    private List<MessageCallback<WebView, Uri>> listeners;
    private boolean fullScreen = false;

    MessageHub(@NonNull AdRequest adRequest) {
        if (adRequest == null) throw new IllegalArgumentException("Empty AdRequest");
        this.adRequest = adRequest;
        handlersByScheme = new HashMap<>();
        listeners = new ArrayList<>();

        // Must be set before the handlers register, because MraidMessageHandler.register reads
        // isFullScreen() while building its bridge.
        fullScreen = this.adRequest.getAdType() == AdRequest.AdType.INTERSTITIAL || this.adRequest.getAdType() == AdRequest.AdType.REWARDED;

        // register known handlers
        LogMessageHandler.register(this);
        // Each handler registers its own scheme; registering the same scheme again replaces the
        // earlier handler.
        FractionalHandler.register(this, this.adRequest);
        MoPubMessageHandler.register(this, this.adRequest);
        MraidMessageHandler.register(this, this.adRequest);
        VastMessageHandler.register(this, this.adRequest);
    }

    /**
     * Handle incoming messages
     * @param view webview on which packet is received
     * @param url message content in form of Uri
     */
    boolean dispatch(WebView view, Uri url) {
        // A null Uri, or one whose scheme is missing (it throws inside the try), returns false. An
        // unknown scheme is treated as a link and opened.
        boolean success = true;
        if (url == null) {
            success = false;
        } else {
            try {
                SchemeMessageHandler scheme = handlersByScheme.get(url.getScheme().toLowerCase());
                if (scheme == null) {
                    AdZoneLogger.sharedLogger().debug("MessageHandler", "Handler for scheme " + url.getScheme() + " is empty ");
                    // open URL
                    success = openUri(url);
                } else {
                    MessageCallback<WebView, Uri> messageHandler = scheme.getCallback(url.getHost());
                    if (messageHandler == null) {   // generic handler
                        AdZoneLogger.sharedLogger().debug("MessageHandler", "Handler for call " + url.getHost() + " is empty ");
                        messageHandler = scheme.getCallback("*");
                        if (messageHandler == null) {
                            return false;
                        }
                    }
                    // success stays true whatever the handler does inside.
                    messageHandler.handle(view, url);
                }
            } catch (Exception e) {
                AdZoneLogger.sharedLogger().error("MessageHandler", AdZoneError.E_30501 + " Failed to handle message " + e.getMessage());
                success = false;
            }
        }
        return success;
    }

    /**
     * Add message handler by scheme name.
     * @param scheme scheme name supported by webview components.
     * @param messageHandler handler associated with current scheme.
     */
    void registerHandler(String scheme, SchemeMessageHandler messageHandler) {
        // Keys are stored as given, and dispatch lowercases the incoming scheme, so only lowercase
        // keys can match.
        handlersByScheme.put(scheme, messageHandler);
    }

    /**
     * Register listeners
     */
    void addListener(MessageCallback<WebView, Uri> callback) {
        listeners.add(callback);
    }

    /**
     * Notify listeners on event
     */
    void notifyListeners(WebView view, Uri packet) {
        // Listeners must not add listeners from inside handle, or the ArrayList iteration throws
        // ConcurrentModificationException.
        for (MessageCallback<WebView, Uri> listener : listeners) {
            listener.handle(view, packet);
        }

        // report load success for non full screen ads still loading
        if (adRequest == null || adRequest.isFullScreen() || adRequest.getAdRequestState() != AdRequest.AdZoneAdRequestState.LOADING ) {
            return;
        }
        AdZoneLogger.sharedLogger().debug("MessageHandler", "Notify success for expandables");
        adRequest.changeState(AdRequest.AdZoneAdRequestState.READYTOSHOW);
        adRequest.notifyLoadSuccess();
    }

    boolean isFullScreen() {
        return fullScreen;
    }

    /**
     * Returns false when there is no ad request.
     */
    boolean openUri(Uri uri) {
        return adRequest != null && adRequest.openUriFromAd(uri);
    }
}

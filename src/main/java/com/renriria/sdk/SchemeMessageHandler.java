package com.renriria.sdk;

import android.net.Uri;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The callbacks of one URL scheme, by message name (the URL's host). Names are kept lower-case,
 * since creatives send camelCase hosts; "*" is the fallback.
 */
class SchemeMessageHandler {
    private final Map<String, MessageCallback<WebView, Uri>> callbacks = new HashMap<>();

    void addCallback(String name, MessageCallback<WebView, Uri> callback) {
        callbacks.put(name.toLowerCase(Locale.US), callback);
    }

    /** Null for a null name or one without a callback. */
    MessageCallback<WebView, Uri> getCallback(String name) {
        return name == null ? null : callbacks.get(name.toLowerCase(Locale.US));
    }
}

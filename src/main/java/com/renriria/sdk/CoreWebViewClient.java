package com.renriria.sdk;

import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The control web view's client: hands the core's fm:// events, with their query parameters, to
 * the core listener, gives the core its start information once the boot page has loaded, and
 * reports a boot page that fails to load.
 */
class CoreWebViewClient extends WebViewClient {
    private final AdZoneCoreListener listener;

    CoreWebViewClient(AdZoneCoreListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return handle(Uri.parse(url));
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return handle(request.getUrl());
    }

    private boolean handle(Uri uri) {
        // Returning false lets the web view load any other URL itself.
        if (uri == null || !"fm".equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        AdZoneCoreEvent event = null;
        // The host names the event, matched case-insensitively against each event's toString; the
        // loop keeps the last match.
        for (AdZoneCoreEvent candidate : AdZoneCoreEvent.values()) {
            if (candidate.toString().equalsIgnoreCase(uri.getHost())) {
                event = candidate;
            }
        }
        if (event == null) {
            AdZoneLogger.sharedLogger().warning("CoreWebViewClient", "Unknown core message " + uri);
            return true;
        }
        Map<String, Object> params = new HashMap<>();
        for (String name : uri.getQueryParameterNames()) {
            // A repeated name keeps only its first value, e.g. a=1&a=2 gives "1".
            params.put(name, uri.getQueryParameter(name));
        }
        if (listener != null) {
            listener.onCoreEvent(event, params);
        }
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (url != null && url.startsWith(AdZoneCoreController.getInstance().buildBootUrl())) {
            JSONObject startInfo = AdZoneCoreController.buildStartInfo(view.getContext());
            // The start information JSON is written into the call as an object literal.
            FMSDKUtils.evaluateJavascript("window.fm.start(" + startInfo + ");", view, "CoreWebViewClient", null);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Only a main-frame failure of the boot page counts; failing subresources are ignored.
        if (request != null && request.isForMainFrame() && request.getUrl() != null
                && request.getUrl().toString().startsWith(AdZoneCoreController.getInstance().buildBootUrl())) {
            AdZoneLogger.sharedLogger().error("CoreWebViewClient", AdZoneError.E_30101 + " Boot page failed to load");
            if (listener != null) {
                // Load failure is sent with null params, unlike events from handle.
                listener.onCoreEvent(AdZoneCoreEvent.LOADFAILURE, null);
            }
        }
    }
}

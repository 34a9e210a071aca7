package com.renriria.sdk;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Part of the ad-zone stand-in (see StandInAdServer), compiled with the tests. Robolectric's WebView runs no pages and no JavaScript: this shadow hands what the SDK loads and
 * runs to StandInAdServer, which answers as the ad server's core and creatives would.
 */
@Implements(WebView.class)
public class ShadowAdWebView extends ShadowWebView {
    @RealObject
    private WebView webView;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        StandInAdServer.onLoad(webView, url);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        StandInAdServer.onScript(webView, script, callback);
    }
}

/*
 * Holds an identifier, an ad unit id and an ad type code fixed at construction, and exposes each
 * through a JavascriptInterface getter so script in a WebView that has this object added can read
 * them.
 */
package com.renriria.sdk;

import android.webkit.JavascriptInterface;

/**
 * Class CoreJavascriptInterface
 *
 * Exposes identification information of the ad to JavaScript
 *
 */
public class CoreJavascriptInterface {
    private String identifierValue;
    private String adUnitId;
    private int adTypeCode;

    CoreJavascriptInterface(String identifier, String adUnitId, int adType) {
        this.identifierValue = identifier;
        this.adUnitId = adUnitId;
        this.adTypeCode = adType;
    }

    @JavascriptInterface
    public String identifier() {
        return this.identifierValue;
    }

    @JavascriptInterface
    public String adzoneId() {
        return this.adUnitId;
    }

    @JavascriptInterface
    public int adType() {
        return this.adTypeCode;
    }

}

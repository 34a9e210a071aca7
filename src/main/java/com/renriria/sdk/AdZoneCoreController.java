/*
 * Runs the ad JavaScript core inside one shared WebView and sends it commands as window.fm script
 * calls. start creates and configures the WebView on first use, or swaps its client on later
 * calls. It also draws a fresh request id, asks the privacy manager whether GDPR applies, and
 * registers broadcast receivers. The privacy callback onGDPRConsentRequired then loads the boot
 * URL carrying that id. Later calls such as loadAd, releaseAds, updateConnectionType and the
 * consent updates only evaluate script in that WebView. fetchManifestConfig stores the core's
 * manifest for refresh-interval lookups. Most methods log and do nothing, or return false or -1,
 * when the WebView or manifest does not exist yet.
 */
package com.renriria.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AdZoneCoreController that is responsible for running the javascript core in a control web view.
 */
class AdZoneCoreController implements GDPRListener, SDKBroadcastReceiver.BroadcastListener {

    /**
     * Single shared instance, so its WebView, receiver and manifest persist across start calls.
     */
    private static final AdZoneCoreController INSTANCE = new AdZoneCoreController();
    private WebView webView;
    private SDKBroadcastReceiver receiver;
    private ManifestParser manifest;
    /**
     * Regenerated on every start and sent as the uuid query parameter of the boot URL. It is null
     * until the first start.
     */
    private UUID requestId = null;

    static AdZoneCoreController getInstance() {
        return INSTANCE;
    }


    /**
     * Builds up the start parameters
     *
     * @param context Application context
     * @return an instance of {@link JSONObject}
     */
    static JSONObject buildStartInfo(Context context) {
        // Returns null for a missing context. Otherwise it returns an object holding whatever
        // fields were added before any failure.
        if (null == context) {
            return null;
        }

        JSONObject startInfo = new JSONObject();
        try {
            startInfo.put("adserverurl", AdZoneConfigurations.sharedConfigurations().getServerUrl());
            startInfo.put("idfa", IDFA.get());
            startInfo.put("sdk", FMSDKUtils.getVersion());
            startInfo.put("model", FMSDKUtils.getModel());
            startInfo.put("bundleID", FMSDKUtils.getApplicationPackageName(context));
            startInfo.put("os", "android");
            // The OS name is the VERSION_CODES field whose value is the API level. Any exception
            // thrown while building is logged, and the partly filled object is still returned.
            Field[] fields = Build.VERSION_CODES.class.getFields();
            String osName = "";
            for (Field field : fields) {
                if (osName.isEmpty() && field.getType() == int.class && field.getInt(null) == Build.VERSION.SDK_INT) osName = field.getName();
            }
            startInfo.put("osVersion", Build.VERSION.RELEASE + ", name " + osName + ", api " + Build.VERSION.SDK_INT);

            startInfo.put("manifestURL", AdZoneConfigurations.sharedConfigurations().getManifestUrl());
            // Keyword-derived fields, lat and lon included, are added only when the publisher set
            // custom keywords.
            addKeywordsInfo(context, startInfo);

        } catch (Exception e) {
            AdZoneLogger.sharedLogger().error("AdZoneCoreController", "fm: Failed to obtain information needed for AdZone Start");
        }
        return startInfo;
    }

    /**
     * Does nothing when the custom keyword map is null or empty, so no gender, yob,
     * refreshInterval, lat or lon keys are sent in that case. A failure while copying gender, yob
     * or the interval skips the rest of that block but not the location step.
     */
    private static void addKeywordsInfo(Context context, JSONObject startInfo) {
        AdZoneLogger.sharedLogger().debug("AdZoneCoreController", "fm: setKeywordsInfo");
        Map<String, Object> customKeywords = AdZoneConfigurations.sharedConfigurations().getCustomKeywords();
        if (startInfo != null && customKeywords != null && !customKeywords.isEmpty()) {
            try {
                if (customKeywords.containsKey("gender")) {
                    startInfo.put("gender", customKeywords.get("gender"));
                }

                if (customKeywords.containsKey("yob")) {
                    startInfo.put("yob", customKeywords.get("yob"));
                }

                // -1 means no publisher refresh interval, so only values of 0 and above are sent.
                if (AdZoneConfigurations.sharedConfigurations().getGlobalBannerRefreshInterval() > -1) {
                    startInfo.put("refreshInterval", AdZoneConfigurations.sharedConfigurations().getGlobalBannerRefreshInterval());
                }

            } catch (Exception e) {
                AdZoneLogger.sharedLogger().debug("AdZoneCoreController", "fm:  yob not available from Pub " + e.toString());
            }
            Double lat;
            Double lon;

            try {
                // A value that is not a Double makes the cast throw, and the coordinate is then
                // treated as absent.
                lat = customKeywords.containsKey("lat") ? (Double) customKeywords.get("lat") : null;
            } catch (Exception e) {
                lat = null;
                AdZoneLogger.sharedLogger().debug("AdZoneCoreController", "fm:  Latitude not available from Pub " + e.toString());
            }

            try {
                lon = customKeywords.containsKey("lon") ? (Double) customKeywords.get("lon") : null;
            } catch (Exception e) {
                lon = null;
                AdZoneLogger.sharedLogger().debug("AdZoneCoreController", "fm:  Longitude not available from Pub " + e.toString());
            }

            // If either coordinate is missing, both are replaced from the last known device
            // location, so a publisher latitude is never paired with a device longitude. With no
            // known location, both keep their earlier values.
            if (lat == null || lon == null) {
                AdZoneLogger.sharedLogger().debug("AdZoneCoreController", "fm: setKeywordsInfo, lat and lon not available ");
                Location bestKnown = FMSDKUtils.getRecentKnownLocation(context);
                if (bestKnown != null) {
                    lat = bestKnown.getLatitude();
                    lon = bestKnown.getLongitude();
                }
            }
            try {
                AdZoneLogger.sharedLogger().debug("AdZoneCoreController", "fm: setKeywordsInfo, lat and lon values lat = "+lat +" | lon = " + lon);
                // org.json removes the key when put receives null, so a missing coordinate leaves
                // lat or lon out of the start info.
                startInfo.put("lat", lat);
                startInfo.put("lon", lon);

            } catch (JSONException e) {
                AdZoneLogger.sharedLogger().error("AdZoneCoreController", "fm: Failed to obtain information needed for AdZone Start");
            }
        }
    }

    /**
     * Keys are split on underscores, and the segment after the first underscore becomes the second
     * argument; for example, key zone_42_x is released as releaseAd('zone_42_x', '42'). Keys
     * without an underscore are skipped silently.
     */
    void releaseAds(ArrayList<String> unreferencedAdKeys) {
        if (unreferencedAdKeys != null && !unreferencedAdKeys.isEmpty()) {
            AdZoneLogger.sharedLogger().debug("AdZoneCoreController", "fm: Clean up unferenced keys ");
            for (String key : unreferencedAdKeys) {
                String[] arr = key.split("_");
                if (arr.length >= 2) {
                    String command = String.format("window.fm.releaseAd('%s', '%s');", key, arr[1]);
                    FMSDKUtils.evaluateJavascript(command, webView, "AdZoneCoreController", null);
                }
            }
        }
    }

    /**
     * LOADADFAILURE goes to the listener when the request or the WebView is missing. When the
     * script is sent, nothing is returned here and the listener argument is not used.
     */
    void loadAd(AdRequest adRequest, boolean includeLocationInfo, AdZoneCoreListener listener) {
        if (adRequest != null) {
            if (webView != null) {
                FMSDKUtils.evaluateJavascript(String.format("window.fm.loadAd('%s', '%s', '%s');", adRequest.getIdentifier(),
                        adRequest.getAdUnitID(), Boolean.toString(includeLocationInfo)), webView, "AdZoneCoreController", null);
            } else {
                AdZoneLogger.sharedLogger().debug("AdZoneCoreController", AdZoneError.E_30408 + " attempt to request on unavailable control webview");
                if (listener != null) {
                    listener.onCoreEvent(AdZoneCoreEvent.LOADADFAILURE, null);
                }
            }
        } else {
            AdZoneLogger.sharedLogger().debug("AdZoneCoreController", AdZoneError.E_30407 + " attempt to request on unavailable object");
            if (listener != null) {
                listener.onCoreEvent(AdZoneCoreEvent.LOADADFAILURE, null);
            }
        }
    }

    /**
     * A null context fails immediately with LOADFAILURE. The WebView is built on the application
     * context, so it does not keep the calling activity.
     */
    void start(Context context, AdZoneCoreListener listener) {
        if (context == null) {
            if (listener != null) {
                listener.onCoreEvent(AdZoneCoreEvent.LOADFAILURE, null);
            }
            return;
        }
        if (this.webView == null) {
            //if we have no webview yet, initialize it natively
            this.webView = new WebView(context.getApplicationContext());
            configureWebView(this.webView, listener);
        } else {
            // The core's answers to this start go to this start's listener.
            this.webView.setWebViewClient(new CoreWebViewClient(listener));
        }
        //initiate boot request
        requestId = UUID.randomUUID();
        // The new id is set before this call because the privacy callback loads the boot URL that
        // embeds it. The WebView also exists by now for onGDPRConsentRequired to use.
        AdZonePrivacyManager.getSharedInstance().isGDPRApplicable(context, this);
        // On the application context, as the web view that unregisters them.
        registerReceivers(context.getApplicationContext());
    }

    /**
     * Reads the active network type and pushes it to the core. The result is what injectJavascript
     * returned for that update, or false when there is no WebView yet.
     */
    boolean hasConnection() {
        boolean result = false;

        if (webView != null) {
            result = updateConnectionType(FMSDKUtils.getActiveNetworkType(webView.getContext()).getType());
        }
        return result;
    }

    boolean updateConnectionType(int connectionType) {
        boolean result = false;
        if (webView == null) {
            AdZoneLogger.sharedLogger().debug("AdZoneCoreController", AdZoneError.E_30408 + "Attempt to update network connection type on unavailable control webview");
        } else {
            result = FMSDKUtils.injectJavascript(String.format("window.fm.updateConnectionType('%s');", connectionType), webView, "AdZoneCoreController");
        }
        return result;
    }

    /**
     * Before any start, requestId is null, and string concatenation then yields uuid=null.
     */
    String buildBootUrl() {
        return AdZoneConfigurations.sharedConfigurations().getBootUrl() + "?uuid=" + requestId;
    }

    /**
     * -1 means no manifest has been parsed.
     */
    int getRefreshInterval() {
        return manifest == null ? -1 : manifest.getGlobalRefreshInterval();
    }

    /**
     * Returns -1 for an empty identifier, no manifest, or an ad zone the manifest does not list.
     * ManifestParser stores only intervals of 0 or more, so -1 never collides with a real value.
     */
    int getRefreshIntervalFor(String identifier) {
        if (TextUtils.isEmpty(identifier) || manifest == null || manifest.adzoneIntervals == null
                || !manifest.adzoneIntervals.containsKey(identifier)) {
            return -1;
        }
        return manifest.adzoneIntervals.get(identifier).intValue();
    }

    /**
     * Asynchronous: the core's answer reaches parseManifest through the callback. Until it
     * arrives, lookups use the previous manifest, or return -1 if there is none.
     */
    void fetchManifestConfig() {
        AdZoneLogger.sharedLogger().debug("AdZoneCoreController", "Attempting to get Manifest Config");

        FMSDKUtils.evaluateJavascriptForResult("window.fm.manifestConfiguration();",
                webView, "AdZoneCoreController", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String manifestValue) {
                        handleManifest(manifestValue);
                    }

                    public void handleManifest(String manifestValue) {
                        parseManifest(manifestValue);
                    }
                });
    }

    /**
     * An empty answer keeps the current manifest. A non-empty answer that is not valid JSON
     * replaces it with null, because ManifestParser.parse returns null in that case.
     */
    void parseManifest(String manifestValue) {
        if (!TextUtils.isEmpty(manifestValue)) {
            AdZoneLogger.sharedLogger().debug("AdZoneCoreController", "Attempting to parse manifest ");
            this.manifest = ManifestParser.parse(manifestValue);
        }
    }


    /**
     * Only ACCEPTED maps to 1; every other state, and null, maps to 0.
     */
    int gdprConsentValue(GDPRConsentState gdprConsentState) {
        return gdprConsentState != null && gdprConsentState == GDPRConsentState.ACCEPTED ? 1 : 0;
    }

    void updateGdprConsent(ValueCallback<String> resultCallback) {
        GDPRConsentState consentState = AdZonePrivacyManager.getSharedInstance().getGDPRConsentState();
        int state = gdprConsentValue(consentState);
        updateConsentStatus(state, resultCallback);
    }

    void updateConsentStatus(int status, ValueCallback<String> resultCallback) {
        AdZoneLogger.sharedLogger().debug("AdZoneCoreController", "Attempting to update JSCore with GDPR consent " + status);
        // The status is formatted as a bare number, so the core receives a call such as
        // updateStatus(1).
        FMSDKUtils.evaluateJavascript(String.format("window.fm.updateStatus(%d);", status), webView, "AdZoneCoreController", resultCallback);
    }

    /**
     * Configures the internal webview.
     *
     * @param webview web view to configure
     * @param listener listener to set to client
     */
    private void configureWebView(WebView webview, AdZoneCoreListener listener) {
        // A null WebView is reported as LOADFAILURE and left unconfigured.
        if (webview == null) {
            if (listener != null) {
                listener.onCoreEvent(AdZoneCoreEvent.LOADFAILURE, null);
            }
            return;
        }

        // The client carries the listener of this first start; later starts replace the client in
        // start.
        CoreWebViewClient webviewClient = new CoreWebViewClient(listener);
        webview.setWebViewClient(webviewClient);

        WebSettings settings = webview.getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setAllowContentAccess(true);
        // Cached copies are used whenever present, even expired ones, and the network only when
        // nothing is cached.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        // The mixed content setting exists only from Lollipop on; older versions keep their
        // default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        // disable zoom
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        // wide-view port needed for the content width
        // overview mode needed for the content height
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        //support some storage requirements
        webview.getSettings().setDomStorageEnabled(true);
        webview.getSettings().setDatabaseEnabled(true);
        webview.getSettings().setBlockNetworkLoads(false);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // Console output from the core is copied to the SDK log; returning the superclass result
        // keeps the default handling.
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                AdZoneLogger.sharedLogger().debug("AdZoneCoreController", "Log from core, " + consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }
        });

    }

    /**
     * Any earlier receiver is unregistered before a new one is made. The single receiver is
     * registered under two filters: configuration changes and connectivity changes.
     */
    private void registerReceivers(Context context) {
        if (context == null) {
            return;
        }

        AdZoneLogger.sharedLogger().debug("AdZoneCoreController", "Registering change receiver .. ");

        if (receiver == null) {
            receiver = new SDKBroadcastReceiver(this);
        } else {
            unregisterReceivers();
            receiver = new SDKBroadcastReceiver(this);
        }
        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private boolean unregisterReceivers() {
        AdZoneLogger.sharedLogger().debug("AdZoneCoreController", "Unregistering change receiver .. ");
        boolean result = false;
        // Uses the WebView's context, so without a WebView nothing is unregistered and false is
        // returned. One unregisterReceiver call removes the receiver from both filters.
        if (receiver != null && webView != null) {
            try {
                webView.getContext().unregisterReceiver(receiver);
                receiver = null;
                result = true;
            } catch (Exception exception) {
                AdZoneLogger.sharedLogger().error("AdZoneCoreController", "Failed to unregister ConfigChangeReceiver " + exception.getLocalizedMessage());
            }
        }
        return result;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Only connectivity changes are acted on; configuration-change broadcasts reach here and
        // are ignored.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equalsIgnoreCase(intent.getAction())) {
            AdZoneLogger.sharedLogger().debug("AdZoneCoreController", "Connectivity changed ...### ");
            updateConnectionType(FMSDKUtils.getActiveNetworkType(context).getType());
        }
    }

    @Override
    public void onGDPRConsentRequired(GDPRApplies gdprApplies) {
        // Loads the boot page whatever gdprApplies says. When reached through start, the WebView
        // is non-null because start creates it before asking the privacy manager.
        webView.loadUrl(buildBootUrl());
    }

}

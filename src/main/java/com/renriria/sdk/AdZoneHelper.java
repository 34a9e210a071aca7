/*
 * Keeps the SDK's readiness state and links the public entry points to the core controller.
 * initialize clears the page-loaded flag, waits for the callback from IDFA.init, records its
 * result, then starts the core with a listener from createCoreListener. That listener reacts to
 * core events by updating flags, reporting success or failure, and routing per-ad results to the
 * matching AdRequest. Readiness needs four flags at once: the IDFA result, a valid close button
 * from checkResources, sdkFailed false, and a loaded core page. canRequestAd checks context,
 * thread, readiness and network before an ad is requested.
 */
package com.renriria.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.webkit.ValueCallback;

import java.util.ArrayList;
import java.util.Map;

/**
 * Class responsible for handling state and execution for the SDK:
 * initialization, readiness checks before ad requests and dispatching of
 * events coming from the JavaScript core.
 */

class AdZoneHelper {

    /**
     * One shared instance, so the flags persist across initialize calls.
     */
    private static final AdZoneHelper INSTANCE = new AdZoneHelper();

    private Boolean idfaReady;
    private Boolean sdkFailed;
    private Boolean closeButtonValid;
    private Boolean webLoaded;
    private AdZoneCoreListener coreListener;

    private AdZoneHelper() {
        idfaReady = false;
        sdkFailed = false;
        closeButtonValid = false;
        webLoaded = false;
    }

    static AdZoneHelper getInstance() {
        return INSTANCE;
    }

    /**
     * All four must hold. closeButtonValid is set only by checkResources, so readiness also
     * depends on that method having found the drawable.
     */
    synchronized boolean isInitialized() {
        return idfaReady && closeButtonValid && !sdkFailed && webLoaded;
    }

    void releaseAds(ArrayList<String> unreferencedAdKeys) {
        AdZoneCoreController.getInstance().releaseAds(unreferencedAdKeys);
    }

    /**
     * Uses the listener from the latest start, so failures go to that start's handler. Before any
     * start, it is null and load failures are not reported.
     */
    void loadAd(AdRequest adRequest, boolean includeLocationInfo) {
        AdZoneCoreController.getInstance().loadAd(adRequest, includeLocationInfo, coreListener);
    }

    void initialize(final Context context, final InitializationListener listener) {
        // A null context fails at once with E_30101.
        if (null == context) {
            notifyFailure(listener, AdZoneError.E_30101);
            return;
        }

        // Cleared so that readiness stays false until the restarted core reports LOADSUCCESS.
        webLoaded = false;

        IDFA.init(context, new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean isInitialized) {
                handleIdfaResult(isInitialized);
            }

            public void handleIdfaResult(Boolean isInitialized) {
                idfaReady = isInitialized;
                // The core is started whatever the IDFA outcome; a false result only keeps
                // isInitialized false.
                start(context, listener);
            }
        }, true);
    }

    void start(final Context context, final InitializationListener listener) {
        if (null == context) {
            notifyFailure(listener, AdZoneError.E_30101);
            return;
        }
        // Each start builds a new listener bound to this call's InitializationListener and
        // replaces the previous one.
        coreListener = createCoreListener(listener);
        AdZoneCoreController.getInstance().start(context, coreListener);
    }

    /**
     * Returns true and marks the close button valid only when the drawable loads. A null Resources
     * returns false without changing state. The tablet flag is only logged.
     */
    boolean checkResources(Resources resources) {
        boolean result = false;
        if (resources != null) {

            boolean onTablet = resources.getBoolean(R.bool.is_tablet);
            if (onTablet) {
                AdZoneLogger.sharedLogger().debug("AdZoneHelper", "Detected a tablet");
            } else {
                AdZoneLogger.sharedLogger().debug("AdZoneHelper", "Detected a phone");
            }

            Drawable closeButton = resources.getDrawable(R.drawable.close_button);
            if (closeButton == null) {
                AdZoneLogger.sharedLogger().error("AdZoneHelper", AdZoneError.E_30102 + " Close Button is Invalid");
            } else {
                this.closeButtonValid = true;
                result = true;
            }
        }
        return result;
    }

    /**
     * Silent when not initialized, so a core load that succeeds while another flag is still false
     * produces no callback. With no listener, success is only logged.
     */
    void notifyInitialized(InitializationListener listener) {
        if (isInitialized()) {
            if (listener != null) {
                listener.onSuccess();
            } else {
                AdZoneLogger.sharedLogger().debug("AdZoneHelper", "AdZone SDK version " + AdZone.getVersion() + " initialized.");
            }
        }
    }

    /**
     * The first failing check decides the error: null context gives E_30400, a call off the main
     * thread gives E_30406, not initialized gives E_30405, and no network gives E_30600. Every
     * failure is reported with a null request.
     */
    boolean canRequestAd(final Context context, AdRequestListener callback) {
        if (null == context) {
            AdZoneLogger.sharedLogger().error("AdZoneHelper", AdZoneError.E_30400.toString() + " Empty Webview");
            if (callback != null) {
                callback.OnFailed(null, AdZoneError.E_30400);
            }
            return false;
        }

        if (!isMainThread()) {
            AdZoneLogger.sharedLogger().error("AdZoneSDKInit", AdZoneError.E_30406 + " Attempt to request ad from a background thread. Please request Ads on main ui thread");
            if (callback != null) {
                callback.OnFailed(null, AdZoneError.E_30406);
            }
            return false;
        }

        if (!isInitialized()) {
            AdZoneLogger.sharedLogger().error("AdZoneSDKInit", AdZoneError.E_30405 + " Attempt to request Ad before initializing AdZone SDK. Please use API, AdZone.Start() to initialize and ensure it succeeds before making ad requests.");
            if (callback != null) {
                callback.OnFailed(null, AdZoneError.E_30405);
            }
            return false;
        }
        if (!FMSDKUtils.isNetworkAvailable(context)) {
            AdZoneLogger.sharedLogger().error("AdZoneHelper", AdZoneError.E_30600.toString() + "No internet connection available. Please check network settings and try again");
            if (callback != null) {
                callback.OnFailed(null, AdZoneError.E_30600);
            }
            return false;
        }
        return true;
    }

    boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    private void notifyFailure(InitializationListener listener, AdZoneError error) {
        if (listener != null) {
            listener.onFailure(error);
        }
    }

    private AdZoneCoreListener createCoreListener(final InitializationListener listener) {
        return new AdZoneCoreListener() {
            @Override
            public void onCoreEvent(AdZoneCoreEvent event, Map<String, Object> params) {
                switch (event) {
                    case LOADFAILURE:
                        AdZoneLogger.sharedLogger().debug("AdZoneHelper", " Load Failure");
                        webLoaded = false;
                        notifyFailure(listener, AdZoneError.E_30101);
                        break;
                    case LOADSUCCESS:
                        AdZoneLogger.sharedLogger().debug("AdZoneHelper", " Load Success");
                        // Set before notifyInitialized so that isInitialized can see it.
                        // onCoreLoaded then pushes consent and asks for the manifest, and
                        // hasConnection sends the network type.
                        webLoaded = true;
                        onCoreLoaded();
                        notifyInitialized(listener);
                        AdZoneCoreController.getInstance().hasConnection();
                        break;
                    case LOADADSUCCESS:
                        AdZoneLogger.sharedLogger().debug("AdZoneHelper", " Load Ad Success");
                        onLoadAdSuccess(params);
                        break;
                    case LOADADFAILURE:
                        AdZoneLogger.sharedLogger().debug("AdZoneHelper", " Load Ad Failure");
                        onLoadAdFailure(params);
                        break;
                    default:
                        // Any other event is reported as an initialization failure.
                        if (listener != null) {
                            listener.onFailure(AdZoneError.E_30101);
                        }
                        break;
                }
            }
        };
    }

    void onCoreLoaded() {
        // Consent is pushed only when the SDK context type is 0. The status is 1 when GDPR does
        // not apply; otherwise it is derived from the stored consent state.
        if (AdZoneConfigurations.sharedConfigurations().getSDKContextType() == 0) {
            if (AdZonePrivacyManager.getSharedInstance().getGdprApplies() == GDPRApplies.NO) {
                AdZoneCoreController.getInstance().updateConsentStatus(1, null);
            } else {
                AdZoneCoreController.getInstance().updateGdprConsent(null);
            }
        }

        // Runs for every context type.
        AdZoneCoreController.getInstance().fetchManifestConfig();
    }

    void onLoadAdSuccess(Map<String, Object> params) {
        AdZoneLogger.sharedLogger().debug("AdZoneHelper", "notifyLoadAdSuccess ");
        // Events without an identifier, or with one that matches no known request, are ignored;
        // otherwise that request renders its ad.
        if (params == null || !params.containsKey("identifier")) {
            return;
        }

        Object identifier = params.get("identifier");
        if (identifier == null) {
            return;
        }
        AdZoneLogger.sharedLogger().debug("AdZoneHelper", "notifyLoadAdSuccess for Id " + identifier.toString());
        AdRequest request = AdZone.getRequest(identifier.toString());
        if (request != null) {
            request.renderAd();
        }
    }

    void onLoadAdFailure(Map<String, Object> params) {
        // Same identifier lookup as onLoadAdSuccess; a matching request is told the load failed
        // with E_30401.
        if (params == null || !params.containsKey("identifier")) {
            return;
        }

        Object identifier = params.get("identifier");
        if (identifier == null) {
            return;
        }

        AdRequest request = AdZone.getRequest(identifier.toString());
        if (request != null) {
            request.notifyLoadFailure(AdZoneError.E_30401);
        }
    }

}

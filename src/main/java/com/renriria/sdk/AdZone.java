package com.renriria.sdk;

import android.app.Application;
import android.content.Context;
import android.support.annotation.NonNull;
import android.webkit.ValueCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * AdZone sdk wrapper class
 * <p>
 * <b>Overview</b>
 * <p>
 *
 *      Provides apis to initialize core, vend ad requests and show supported ads.
 *
 */
public abstract class AdZone {
    /**
     * Entries are weak references, so a request is collected once its caller drops it. Dead
     * entries stay until removeUnreferencedRequests purges them. Keys are request identifiers.
     */
    private static HashMap<String, WeakReference<AdRequest>> requestMap = new HashMap<String, WeakReference<AdRequest>>();
    /**
     * Fetched once when the class loads, and shared by every static method here.
     */
    private static AdZoneHelper initializer = AdZoneHelper.getInstance();
    public static final String INIT_TAG = "AdZoneSDKInit";

    /**
     *  Constructor
     */
    AdZone() {

    }

    /**
     *  Returns Privacy Manager which can be used to Provision Consent from user
     * @param validContext -- Android Context
     */
    public static AdZonePrivacyManager getPrivacyManager(Context validContext) {
        // The saved consent is reloaded from the given context on every call, before the shared
        // manager is returned.
        AdZonePrivacyManager.getSharedInstance().loadSavedConsent(validContext);

        return AdZonePrivacyManager.getSharedInstance();
    }

    /**
     * Method to initialize and start SDK
     * @param app   Android application class
     */
    public static void Start(@NotNull final Application app, @NonNull final InitializationListener callback, @Nullable Map<String, Object> configurations)
    {
        // Registered before the first log line so that AdZoneLogger uses INFO for this group
        // during startup.
        AdZoneConfigurations.sharedConfigurations().registerGroupForLogLevel(INIT_TAG, ELogLevel.INFO);
        AdZoneLogger.sharedLogger().info(INIT_TAG, "Initializing AdZone: v" + getVersion());
        // Runs before the null check, so a null app is logged as "null".
        AdZoneLogger.sharedLogger().info(INIT_TAG, "Attaching to " + app);

        // The checks run in a fixed order: null application, main thread, then resources. Only the
        // first failure is reported, and the callback is checked for null despite its annotation.
        if (app == null)
        {
            if (callback != null)
                callback.onFailure(AdZoneError.E_30101);
        }

        else if (!initializer.isMainThread())
        {
            AdZoneLogger.sharedLogger().error
                    (INIT_TAG, AdZoneError.E_30104 + " Attempt to start SDK from a background thread. Please start SDK on main ui thread");

            if (callback != null)
                callback.onFailure(AdZoneError.E_30104);
        }

        else if (!initializer.checkResources(app.getResources()))
        {
            if (callback != null)
                callback.onFailure(AdZoneError.E_30102);
        }

        else
        {
            // Configurations are applied only after every check passes. On any failure, the map
            // passed in is ignored.
            AdZoneConfigurations.sharedConfigurations().initializeConfig(configurations);
            AdZoneConfigurations.sharedConfigurations().registerGroupForLogLevel("AdZoneRequestMap",  ELogLevel.INFO);
            initializer.initialize(app, callback);
            initializer.notifyInitialized(callback);
        }
    }

    /**
     * Method to request and vend instance of RewardedAdRequest
     * @param activity  Android context (application's current activity)
     * @return A RewardedAdRequest if valid request otherwise null
     */
    public static AdRequest Rewarded(@NotNull Context activity, @NotNull String rewardedAdUnitId, @Nullable RewardedAdRequestListener adListener)
    {
        AdRequest adRequest = null;

        // When canRequestAd is false, null is returned and this method sends no OnFailed of its
        // own.
        if (initializer.canRequestAd(activity, adListener))
        {
            // Dead weak entries are purged before each new request is created.
            removeUnreferencedRequests();

            try
            {
                // An UnsupportedOperationException reports E_30401 and returns at once. Any other
                // exception falls through and reports E_30402. Either way the listener gets one
                // OnFailed, with a null request.
                adRequest = new RewardedAdRequest(activity, rewardedAdUnitId, adListener);
            }
            catch(UnsupportedOperationException e)
            {
                if (adListener != null)
                    adListener.OnFailed(null, AdZoneError.E_30401);

                return adRequest;
            }
            catch(Exception e)
            {
                adRequest = null;
            }

            if (adRequest == null)
            {
                if (adListener != null)
                    adListener.OnFailed(null, AdZoneError.E_30402);
            }
            else
            {
                // Loading starts immediately. precacheAd passes true here instead.
                adRequest.requestAd(false);
            }
        }

        return adRequest;
    }

    /**
     * Method to request and vend instance of InterstitialAdRequest.
     * @param activity  Android context (application's current activity)
     * @return An InterstitialAdRequest if valid request otherwise null
     */
    public static AdRequest Interstitial(@NotNull Context activity, @NotNull String interstitialAdUnitId, @Nullable AdRequestListener adListener)
    {
        AdRequest adRequest = null;

        // Same flow as Rewarded, using an interstitial request.
        if (initializer.canRequestAd(activity, adListener))
        {
            removeUnreferencedRequests();

            try
            {
                adRequest = new InterstitialAdRequest(activity, interstitialAdUnitId, adListener);
            }
            catch(UnsupportedOperationException e)
            {
                if (adListener != null)
                    adListener.OnFailed(null, AdZoneError.E_30401);

                return adRequest;
            }
            catch(Exception e)
            {
                adRequest = null;
            }

            if (adRequest == null)
            {
                if (adListener != null)
                    adListener.OnFailed(null, AdZoneError.E_30402);
            }
            else
            {
                adRequest.requestAd(false);
            }
        }

        return adRequest;
    }

    /**
     *  Method to cache ad so that ad is pre-loaded and ready to show as soon as required.
     * @param activity - Android context (application's current activity)
     * @param adUnit - valid Ad unit id
     * @return true if the precache request was started, otherwise false
     */
    public static boolean precacheAd(Context activity, String adUnit)
    {
        boolean status = false;
        // The cast picks the AdRequestListener overload of canRequestAd for a null listener.
        if (initializer.canRequestAd(activity, (AdRequestListener)null))
        {
            AdRequest adReq = null;

            try
            {
                // Show always returns false and renderAd only logs, so this cached request never
                // displays anything itself.
                adReq = new AdRequest(activity, adUnit,  null) {
                    @Override
                    public boolean Show()
                    {
                        return false;
                    }

                    @Override
                    protected void renderAd()
                    {
                        AdZoneLogger.sharedLogger().debug("AdRequest", "Cached ad " + adUnitID);
                    }
                };
            }
            catch(UnsupportedOperationException e)
            {
                AdZoneLogger.sharedLogger().debug("AdRequest", "Precaching failed because of Unsupported operation for " + adUnit + ", error " + e.toString());
                adReq = null;
            }
            catch(Exception e)
            {
                AdZoneLogger.sharedLogger().debug("AdRequest", "Precaching is not supported for " + adUnit + " due to error " + e.toString());
                adReq = null;
            }

            if (adReq == null)
            {
                AdZoneLogger.sharedLogger().debug("AdRequest", "Precaching failed for " + adUnit);
            }
            else
            {
                adReq.requestAd(true);

                // True means only that loading was started, not that an ad was cached.
                status = true;
            }
        }

        return status;
    }

    /**
     *  Method to get version of the AdZone SDK
     * @return - Version of SDK
     */
    public static String getVersion()
    {
        return FMSDKUtils.getVersion();
    }

    /**
     *  Method to get version of core(JS) SDK
     * @return - Version of core SDK
     */
    public static String getJSVersionString()
    {
        return FractionalHandler.getVersion();
    }

    /**
     *  Method to check whether SDK is initialized
     * @return - Boolean representing SDK initialization state
     */
    public static boolean isSDKStarted()
    {
        return initializer.isInitialized();
    }

    /**
     * Notify GDPR consent update to provisioned Ad Network by AdZone.
     * @param validContext -- Valid Android Context
     * @param consentState -- The level of consent that the user is providing
     * @param consentChangeListener -- GDPRConsentChangeListener callback to notify when consent has been applied
     */
    public static synchronized void updateGDPRConsent(Context validContext, GDPRConsentState consentState,
                                                      final GDPRConsentChangeListener consentChangeListener) {
        // The consent state is stored before the core is told about it.
        AdZonePrivacyManager.getSharedInstance().setConsentState(validContext, consentState);

        AdZoneCoreController.getInstance().updateGdprConsent(new ValueCallback() {
            @Override
            public void onReceiveValue(Object status) {
                // The status from the core is cast to String. The listener receives the
                // consentState passed in and the gdprApplies value read when this callback fires.
                notifyConsentChanged((String)status);
            }

            public void notifyConsentChanged(String status) {
                if (consentChangeListener != null) {
                    consentChangeListener.onGDPRConsentChanged(consentState,
                            AdZonePrivacyManager.getSharedInstance().getGdprApplies());
                }
            }
        });
    }

    /*
     * Method to request and vend instance of ExpandableAdRequest.
     * Expandable ads are 320x50 banner and 300x250, 728x90 and 160x600 for expand/collapse.
     * @param adUnitId  Ad unit id
     * @return An ExpandableAdRequest if valid request otherwise null
     */
    static AdRequest createExpandableAd(Context activity, String adUnitId, AdRequestListener adListener, AdZoneExpandableType expandableType)
    {
        AdRequest adRequest = null;

        // Same flow and error codes as Rewarded, with the expandable type passed through.
        if (initializer.canRequestAd(activity, adListener))
        {
            removeUnreferencedRequests();

            try
            {
                adRequest = new ExpandableAdRequest(activity, adUnitId, adListener, expandableType);
            }
            catch(UnsupportedOperationException e)
            {
                if (adListener != null)
                    adListener.OnFailed(null, AdZoneError.E_30401);

                return adRequest;
            }
            catch(Exception e)
            {
                adRequest = null;
            }

            if (adRequest == null)
            {
                if (adListener != null)
                    adListener.OnFailed(null, AdZoneError.E_30402);
            }
            else
            {
                adRequest.requestAd(false);
            }
        }

        return adRequest;
    }

    /**
     * Method to register ad requests against unique id
     * @param adController ad controller to be registered against unique id
     */
    static synchronized void addRequest(@NonNull AdRequest adController)
    {
        // A null request is ignored. A second request with the same identifier replaces the
        // earlier entry.
        if (adController != null)
        {
            String uniqueKey = adController.getIdentifier();

            AdZoneLogger.sharedLogger().info("AdZoneRequestMap", "Adding request: " + uniqueKey);
            requestMap.put(uniqueKey, new WeakReference<AdRequest>(adController));
            AdZoneLogger.sharedLogger().info("AdZoneRequestMap", "Request map count: " +  requestMap.size());
        }
    }

    /**
     * Method to return ad request against unique id
     * @param adRequestId unique id used to register ad request
     * @return ad controller registered against the given id, otherwise null
     */
    static synchronized AdRequest getRequest(@NonNull String adRequestId)
    {
        // Returns null for a null id, an unknown id, or a request that has already been collected.
        if (adRequestId == null)
            return null;

        WeakReference<AdRequest> weakRef = requestMap.get(adRequestId);

        AdRequest adReq = (weakRef == null) ? null : weakRef.get();

        return adReq;
    }

    /**
     * Method to remove registered ad request from controller
     * @param adRequest Ad request to remove
     */
    static synchronized void removeRequest(@NonNull AdRequest adRequest)
    {
        // Only the map entry is dropped here. releaseAds is called only from
        // removeUnreferencedRequests.
        if (adRequest != null)
        {
            AdZoneLogger.sharedLogger().info("AdZoneRequestMap", "Removing request: " + adRequest.getIdentifier().toString());
            requestMap.remove(adRequest.getIdentifier());
            AdZoneLogger.sharedLogger().info("AdZoneRequestMap", "Request map count: " +  requestMap.size());
        }
    }

    static synchronized void removeUnreferencedRequests()
    {
        // Removal goes through the iterator, which deletes from a HashMap during iteration without
        // a ConcurrentModificationException.
        Iterator<String> iter = requestMap.keySet().iterator();
        ArrayList<String> keysToRemove = new ArrayList<String>();

        while (iter.hasNext())
        {
            String key = iter.next();
            WeakReference<AdRequest> weakRef = requestMap.get(key);

            if (weakRef == null || weakRef.get() == null)
            {
                keysToRemove.add(key);

                AdZoneLogger.sharedLogger().info("AdZoneRequestMap", "Removing unreferenced request");
                iter.remove();
            }
        }

        // The collected keys are handed over after the loop, even when the list is empty.
        AdZoneHelper.getInstance().releaseAds(keysToRemove);
    }

}

package com.renriria.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Abstract class to build and request a different AD type
 */
public abstract class AdRequest implements SDKBroadcastReceiver.BroadcastListener {

    /**
     * Delimiter used to separate components of the request identifier
     */
    public static final String UUID_SPLIT_CHAR = "_";

    /**
     * Ad unit associated with this ad request
     */
    protected final String adUnitID;

    /**
     * Ad request listener
     */
    protected AdRequestListener adRequestListener;

    /**
     * Reference to the application's context object
     */
    protected WeakReference<Context> mContext;

    /**
     * Current ad request state
     */
    protected AdZoneAdRequestState adRequestState = AdZoneAdRequestState.DEFAULT;

    /**
     * View to render the ad in
     */
    protected WebView adView;

    /**
     * Type of ad request processed for this object
     */
    protected AdType adType = AdType.BANNER;

    /**
     * Time in milliseconds needed to display the requested AD
     */
    protected long timeToDisplayAd = 0L;

    /**
     * Time in milliseconds needed to notify the Ad has been loaded
     */
    protected long timeToNotifyOnAdLoaded = 0L;

    /**
     * Time in milliseconds needed to load the creative into a webview
     */
    protected long timeToLoadCreativeIntoWebview = 0L;

    /**
     * Decide whether or not to show the CLOSE button to the user
     * Default is false.
     */
    private boolean closeAllowed = false;

    /**
     * Detect user's touch to prevent unintended transition to a landing page.
     */
    private boolean touchDetected = false;
    /**
     * Close Button on Ad
     */
    protected ImageView closeImageButton;


    /**
     * Video Ad : Identifies whether this request is for a video ad
     */
    private boolean videoAd = false;

    protected VideoRequestListener videoRequestListener;

    /**
     * Ad response received for this request
     */
    protected String adZoneAdResponse;

    /**
     * A variable to hold the current screen rotation
     */
    private int rotation;


    /**
     * A Broadcast receiver to capture the configuration change events from Device
     */
    private SDKBroadcastReceiver configReceiver;


    /**
     * Internal ID of the current request, used to build identifiers
     */
    private UUID requestId;


    /**
     * An executor that runs a scheduled task on the screen orientation changes
     */
    private ScheduledExecutorService orientationExecutor;


    /**
     * Future object for scheduled task on device rotation
     */
    private ScheduledFuture<?> orientationFuture;

    /**
     * Runnable task that runs on the screen orientation changes
     */
    private OrientationTask orientationTask;


    /**
     * Basic constructor, creates a default ad type
     *
     * @param context application's context
     * @param adUnit  ad unit to use in request
     */
    AdRequest(Context context, String adUnit, AdRequestListener requestListener) {

        // Cache the unit at the start
        adUnitID = adUnit;


        // Ad requests are only supported from KitKat on
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            AdZoneLogger.sharedLogger().debug("AdRequest", "Failed to load ad with error: " + AdZoneError.E_30404);
            throw new UnsupportedOperationException();
        }

        // Check we have a valid context
        if (context == null) {
            throw new IllegalArgumentException("Cannot build ad request for an empty Context");
        }

        if (TextUtils.isEmpty(adUnitID)) {
            throw new IllegalArgumentException("Cannot build ad request for an empty Ad Unit");
        }

        // Cache the context the ad is being build for
        mContext = new WeakReference<>(context);

        // Save listener reference
        adRequestListener = requestListener;

        // Build a unique ID for this request
        requestId = UUID.randomUUID();

        // Register this request with AdZone
        AdZone.addRequest(this);

        initCloseButton();
    }

    /**
     * Attach the webview that renders this ad and load the creative page into it
     *
     * @param webView view to render the ad in
     */
    void attachAdView(@NonNull WebView webView) {
        if (webView == null) {
            notifyLoadFailure(AdZoneError.E_30501);
            return;
        }

        adView = webView;
        mContext = new WeakReference<>(adView.getContext());
        setupWebView();
        initForOrientation();
        adView.resumeTimers();

        // Expose the request to the creative
        adView.addJavascriptInterface(new CoreJavascriptInterface(getIdentifier(), adUnitID, adType.ordinal()), "showRequest");
        adView.loadUrl(CreativeUrlProvider.getInstance().getCreativeUrl());
    }

    /**
     * Ask the creative to load the ad
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    void loadCreative() {
        FMSDKUtils.evaluateJavascript("window.fm.load();", adView, "AdRequest", null);
    }

    /**
     * Make the ad view visible and notify that the ad has been shown
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void showAdCreative() {
        if (isReadyToShow() && adView != null) {
            adView.setVisibility(View.VISIBLE);
            changeState(AdZoneAdRequestState.SHOWN);
            notifyShowSuccess();
        }
    }

    /**
     * Compose the identifier for the current request
     *
     * @return the identifier, composite by request ID and Ad unit
     */
    public String getIdentifier() {
        return requestId.toString() + UUID_SPLIT_CHAR + adUnitID;
    }


    /**
     * Implemented on child objects, active show
     */
    public abstract boolean Show();

    /**
     * @return state of the current add, variable could be load while processing the request
     */
    public synchronized AdZoneAdRequestState getAdRequestState() {
        return adRequestState;
    }

    /**
     * Retrieve view associated with this request
     *
     * @return View associated with add
     */
    public View getAdView() {
        return adView;
    }

    /**
     * Retrieve the type of add loaded in this request
     *
     * @return this request ad type
     */
    public AdType getAdType() {
        return adType;
    }

    /**
     * @return identifier for this ad unit
     */
    public String getAdUnitID() {
        return adUnitID;
    }

    /**
     * Report if request has loaded the creative and ready to show the ad back to the
     * the upper layer
     *
     * @return true if ad request is in right state, false otherwise
     */
    public boolean isReadyToShow() {
        return (adRequestState == AdZoneAdRequestState.READYTOSHOW);
    }

    /**
     * Identify whether current ad request is for full screen or in-line (banner)
     *
     * @return true if type is full screen, false otherwise
     */
    public boolean isFullScreen() { return adType.equals(AdType.INTERSTITIAL) || adType.equals(AdType.REWARDED);  }

    public boolean isVideoAd() {
        return videoAd;
    }

    public VideoRequestListener getVideoRequestListener() {
        return videoRequestListener;
    }

    /**
     * Stores a VideoRequestListener provided by a publisher for a Video Ad request. This listener will
     * be used internally to notify the publisher's video ad lifecycle events.
     *
     * @param videoListener the VideoRequestListener implemented by a specific app.
     */
    public void setVideoRequestListener(VideoRequestListener videoListener) {
        videoRequestListener = videoListener;
    }

    /**
     * Clear all the resources held by this request
     */
    void clear() {

        AdZoneLogger.sharedLogger().debug("AdRequest", "Clearing Request");
        // A full-screen ad's screen ends with its request, as when the ad fails.
        if (adView != null && adView.getContext() instanceof FullScreenAdActivity && !((Activity) adView.getContext()).isFinishing()) {
            ((Activity) adView.getContext()).finish();
        }
        try {
            // Clear webview
            stripWebView(true);

            //Unregister the config receiver
            unregisterConfigReceiver();

            cancelOrientationTask();

            if (orientationExecutor != null) {
                orientationExecutor.shutdownNow();
                orientationExecutor = null;
            }
        } catch (Exception e) {
            AdZoneLogger.sharedLogger().error("AdRequest", AdZoneError.E_30700 + " Errors while clearing Ad resources. " + e.getMessage());
        }




        // Clear fields
        adView = null;
        mContext = null;
        adRequestListener = null;
        adZoneAdResponse = null;
        closeImageButton = null;
        videoRequestListener = null;
        closeAllowed = false;
    }

    /**
     * Inspect if the ad is in the proper state to show,
     *
     * @return true if      ad is ready or any other state will return false
     */
    boolean canShow() {

        boolean canShow = true;

        // Look at current lifecycle state
        switch (adRequestState) {
            case DEFAULT:
            case LOADING:
                canShow = false;
                AdZoneLogger.sharedLogger().debug("AdRequest", "Attempted to show before ad request has finished loading. Please wait for the AdRequestListener.OnLoaded to fire before calling Show.");
                break;
            case FAILED:
                canShow = false;
                AdZoneLogger.sharedLogger().debug("AdRequest", "Attempted to show ad request that has already failed. Please create another ad request.");
                break;
            case SHOWN:
                canShow = false;
                AdZoneLogger.sharedLogger().debug("AdRequest", "Attempted to show ad request that has been shown. Show should only be called once per ad request.");
                break;
            case READYTOSHOW:
                break;
            default:
                canShow = false;
                AdZoneLogger.sharedLogger().debug("AdRequest", "Attempted to show when ad is in incorrect state.");
        }
        return canShow;
    }

    /**
     * Change the lifecycle state of this request
     *
     * @param state new state
     */
    protected synchronized void changeState(AdZoneAdRequestState state) {
        adRequestState = state;
    }

    protected void requestAd(boolean isPreloading) {
        // Set current timestamp
        timeToNotifyOnAdLoaded = System.currentTimeMillis();
        // Make sure we are on the right state
        if (adRequestState == AdZoneAdRequestState.DEFAULT) {

            // Change state and send request
            changeState(AdZoneAdRequestState.LOADING);

            // Delegate loading to the ad helper
            AdZoneHelper.getInstance().loadAd(this, isPreloading);

        }
    }

    long getTimeToDisplayAd() {
        return timeToDisplayAd;
    }

    /**
     * Implemented on child objects, renders the loaded ad
     */
    protected abstract void renderAd();


    /**
     * Notify SDK's creatives about orientation change.
     */
    synchronized void notifyOrientationChanged() {
        try {

            if (adView != null && adView.getContext() != null && adView.getResources() != null) {


                DisplayMetrics displayMetrics = adView.getContext().getResources().getDisplayMetrics();

                Object handler = adView.getTag(R.id.FM_MRAIDHandler);
                if (handler != null && handler instanceof MraidMessageHandler)
                    ((MraidMessageHandler) handler).notifySizeChange(FMSDKUtils.convertToDips(displayMetrics.widthPixels, displayMetrics),
                            FMSDKUtils.convertToDips(displayMetrics.heightPixels, displayMetrics));
            }
        } catch (Exception e) {

            AdZoneLogger.sharedLogger().error("AdRequest", "Failed to notify creative about orientation change, with error " + AdZoneError.E_30605 + ": " + e.getMessage());
        }
    }

    void initCloseButton() {
        try {
            if (closeImageButton != null) {
                // Remove current close instance view,
                if (closeImageButton.getParent() != null)
                    ((ViewGroup) closeImageButton.getParent()).removeView(closeImageButton);

            } else {
                // Initialize ad's close button
                closeImageButton = new ImageView(mContext.get());

                closeImageButton.setBackground(mContext.get().getResources().getDrawable(R.drawable.close_button));
            }


        } catch (Exception e) {
            AdZoneLogger.sharedLogger().error("AdRequest", AdZoneError.E_30501 + " " + "Failed to initialize close button " + e.toString());
        }
    }

    boolean isCloseAllowed() {
        return closeAllowed;
    }

    protected void disableClose() {
        closeAllowed = false;
    }


    /**
     * Main function to initialize the client and load AD's content
     *
     * @return true if setup finished with no errors, false otherwise
     */
    boolean setupWebView() {
        // Initialize web view clients, return error if they fail
        return initWebViewClients();
    }

    ImageView getCloseImageButton() {
        return closeImageButton;
    }

    /**
     * Hide close button from ad modal dialog
     */
    void hideCloseButton() {
        if (closeImageButton != null) {

            // Remove current close instance view,
            if (closeImageButton.getParent() != null) {
                ((ViewGroup) closeImageButton.getParent()).removeView(closeImageButton);
            }

            //Hide the close button
            closeImageButton.setVisibility(View.INVISIBLE);
        }
    }

    void enableVideoAd() {
        videoAd = true;
    }


    /**
     * Mark close button in the ad as able for display
     */
    synchronized boolean allowClose() {
        closeAllowed = true;
        AdZoneLogger.sharedLogger().debug("AdRequest", "Allow ad to close");

        try {
            Object handler = adView.getTag(R.id.FM_MRAIDHandler);
            if (handler != null && handler instanceof MraidMessageHandler)
                setCloseButtonEnabled(!((MraidMessageHandler) handler).isUseCustomClose());
            else
                setCloseButtonEnabled(true);

            return true;
        } catch (Exception e) {
            AdZoneLogger.sharedLogger().error("AdRequest", AdZoneError.E_30502 + " Ad view not available to allow close button " + e.getMessage());
        }

        return false;
    }


    void setCloseButtonEnabled(boolean enable) {
        if (closeImageButton == null) {
            AdZoneLogger.sharedLogger().error("AdRequest", "Failed to enable empty close button");
            return;
        }

        if (enable) {
            closeImageButton.setVisibility(View.VISIBLE);
            closeImageButton.setAlpha(1.0f);
        } else {
            if (isCloseAllowed())
                closeImageButton.setVisibility(View.VISIBLE);

            else
                closeImageButton.setVisibility(View.INVISIBLE);

            closeImageButton.setAlpha(0.0f);
        }
    }

    /**
     * Notify the request listener that the ad has finished loading and it is ready to show.
     * Used for interstitial and rewarded ad.
     */
    protected void notifyLoadSuccess() {

        timeToNotifyOnAdLoaded = System.currentTimeMillis() - timeToNotifyOnAdLoaded;
        AdZoneLogger.sharedLogger().debug("AdRequest", "Metrics: time to notify OnLoaded callback " + timeToNotifyOnAdLoaded + " milliseconds.");

        // Notify on state change
        if (adRequestListener != null)
            adRequestListener.OnLoaded(this);

        AdZoneLogger.sharedLogger().debug("AdRequest", "notifyLoadSuccess end.");
    }

    /**
     * Notify the request listener that it is ready to display the ad.
     * Used for inline ad request
     */
    protected void notifyShowSuccess() {

        timeToDisplayAd = System.currentTimeMillis() - timeToDisplayAd;


        AdZoneLogger.sharedLogger().debug("AdRequest", "Metrics: time to notify OnShown callback " + timeToDisplayAd + " milliseconds.");

        if (adView != null) {
            // Notify on state change
            try {
                AdZoneLogger.sharedLogger().debug("AdRequest", " notifyMRAIDBridge after a delay.");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        notifyMraidBridge();
                    }
                }, 500);

            } catch (Exception e) {
                Log.d("AdRequest", "Failed to create notifier on page load " + e.getMessage());
            }

            if (adRequestListener != null)
                adRequestListener.OnShown(this);
        }
    }

    void notifyMraidBridge() {
        AdZoneLogger.sharedLogger().debug("AdRequest", " notifyMRAIDBridge MRAID Calls");
        if (adView == null) {
            AdZoneLogger.sharedLogger().debug("AdRequest", " adView is Closed");
        } else {
            Object handler = adView.getTag(R.id.FM_MRAIDHandler);
            if (handler != null && handler instanceof MraidMessageHandler) {
                ((MraidMessageHandler) handler).onShowSuccess(adView);
            }
        }
    }


    /**
     * Notify the request listener that it is that there was a failure loading the request.
     *
     * @param errorType this request error type
     */
    protected void notifyLoadFailure(AdZoneError errorType) {
        // Notify on state change
        changeState(AdZoneAdRequestState.FAILED);

        if (adRequestListener != null) {
            adRequestListener.OnFailed(this, errorType);
        }

        // Clear this request resources
        clear();
        AdZone.removeRequest(this);

    }

    /**
     * Notify the request listener that it is that there was a failure to show the request.
     * This could be the case of attempting to reuse an already used ad request.
     *
     * @param errorType this request error type
     */
    protected void notifyShowFailure(AdZoneError errorType) {

        changeState(AdZoneAdRequestState.FAILED);

        if (adRequestListener != null) {
            adRequestListener.OnShowFailed(this, errorType);
        }

        // Clear this request resources
        clear();
        AdZone.removeRequest(this);

    }

    /**
     * Initialize the client need to load and manage the advertisement content
     *
     * @return true if notifiers were initialized or false if it has errors
     */
    private boolean initWebViewClients() {
        try {
            // Setup touch listener on the webview, needed for click through to work
            setupTouchListener();

            // Additional setup for the webview to make the system work, settings and client setup
            configureWebViewSettings();

            // Set view listener to know if ad finished loading
            adView.setWebChromeClient(new WebChromeClient() {

                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    AdZoneLogger.sharedLogger().debug("AdRequest", "Log from creative, " + consoleMessage.message());
                    return super.onConsoleMessage(consoleMessage);
                }
            });

            // Initialize webview client to process triggers and errors,
            adView.setWebViewClient(new FractionalWebViewClient(this));
        } catch (Exception e) {
            AdZoneLogger.sharedLogger().error("AdRequest", AdZoneError.E_30502 + " Ad request in invalid state to show ad.");
            return false;
        }
        return true;
    }

    protected void initForOrientation() {
        if (adView != null) {
            // Register configuration change receiver
            registerConfigReceiver();

            orientationExecutor = Executors.newScheduledThreadPool(1);
        }
    }

    /**
     * Setup user setting for the webview object, needs to match SDK requirements
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void configureWebViewSettings() {
        AdZoneLogger.sharedLogger().debug("AdRequest", "Initializing webview settings...");

        // Get webview settings
        WebSettings webSettings = adView.getSettings();

        // Turn on javascript
        webSettings.setJavaScriptEnabled(true);

        webSettings.setPluginState(WebSettings.PluginState.OFF);


        // Allow mixed content so HTTP media resources can be loaded by the creative
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // Disable zoom
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);


        // Set webview to use viewport dimensions
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        // Make needed areas available to client
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setBlockNetworkLoads(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        restrictFileAccess(webSettings);

        // Web content can be inspected in debuggable builds only.
        WebView.setWebContentsDebuggingEnabled((adView.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        adView.setBackgroundColor(Color.TRANSPARENT);
        adView.setVerticalScrollBarEnabled(false);
        adView.setHorizontalScrollBarEnabled(false);

    }


    /**
     * Restrict the file access.
     *
     * @param webSettings webSettings.
     */
    private void restrictFileAccess(WebSettings webSettings) {

        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
    }

    /**
     * Dump of the webview content
     *
     * @param clearCache pause the webview timers as well, if the configuration requires it
     */
    protected void stripWebView(boolean clearCache) {
        if (adView != null) {
            adView.stopLoading();
            adView.setWebViewClient(null);
            adView.setWebChromeClient(null);
            adView.onPause();
            Object handler = adView.getTag(R.id.FM_MRAIDHandler);
            if (handler != null && handler instanceof MraidMessageHandler)
                ((MraidMessageHandler) handler).release();

            // Pause the timers if setting tell us to .. Also pause timers only if its needed
            if (clearCache && AdZoneConfigurations.sharedConfigurations().needToPauseWebviewTimersOnAdClose()) {
                AdZoneLogger.sharedLogger().debug("AdRequest", "Pause webview timers while cleaning up Ad view.");
                adView.pauseTimers();
            }
        }
    }


    /**
     * Set screen visibility flag of the device to mraid process
     */
    protected void setVisibility(boolean isVisible) {

        if (adView != null) {
            try {


                Object handler = adView.getTag(R.id.FM_MRAIDHandler);
                if (handler != null && handler instanceof MraidMessageHandler)
                    ((MraidMessageHandler) handler).setCloseVisible(isVisible);
            } catch (Exception e) {
                AdZoneLogger.sharedLogger().error("AdRequest", "mraid: failed to set visiblity flag " + e.getMessage());
            }
        }
    }

    /**
     * Notify window focus change
     */
    protected void notifyWindowFocusChange(boolean isVisible) {

        WebView view = this.adView;
        try {
            if (view != null) {
                if (isVisible) {
                    String js = "window.fm.nativeDidBecomeActive();";
                    FMSDKUtils.evaluateJavascript(js, this.adView, "AdRequest", null);
                } else {
                    String js = "window.fm.nativeWillMoveToBackground();";
                    FMSDKUtils.evaluateJavascript(js, this.adView, "AdRequest", null);
                }

                Object handler = this.adView.getTag(R.id.FM_MRAIDHandler);
                if (handler != null && handler instanceof MraidMessageHandler) {
                    ((MraidMessageHandler) handler).onWindowFocusChanged(isVisible);
                }

            }
        } catch (Exception e) {
            AdZoneLogger.sharedLogger().error("AdRequest", "mraid: failed to set visiblity flag " + e.getMessage());
        }
    }


    /**
     * Registers a receiver that will listen for configuration and screen changes and notify adview to update
     */
    private boolean registerConfigReceiver() {

        AdZoneLogger.sharedLogger().debug("AdRequest", "Registering config change receiver .. ");

        // Make sure we release old reference
        if (configReceiver == null) {
            configReceiver = new SDKBroadcastReceiver(this);
        } else {

            unregisterConfigReceiver();
            configReceiver = new SDKBroadcastReceiver(this);
        }

        if (mContext.get() == null) {
            return false;
        }
        //register for events
        // Configuration Change
        mContext.get().registerReceiver(configReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
        //Screen OFF event
        mContext.get().registerReceiver(configReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        //Screen ON event
        mContext.get().registerReceiver(configReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));


        return true;
    }

    /**
     * Unregister the device configuration change
     */
    private boolean unregisterConfigReceiver() {
        AdZoneLogger.sharedLogger().debug("AdRequest", "Unregistering config change receiver .. ");

        if (configReceiver != null) {
            try {

                if (mContext.get() == null)
                    return false;

                mContext.get().unregisterReceiver(configReceiver);
                configReceiver = null;
                return true;
            } catch (Exception e) {
                AdZoneLogger.sharedLogger().error("AdRequest", "Failed to unregister ConfigChangeReceiver " + e.getLocalizedMessage());
            }
        }
        return false;

    }


    @Override
    public void onReceive(Context context, Intent intent) {

        if (mContext == null) {
            return;
        }

        // Are we receiving a Config change event
        if (Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction())) {

            try {


                //Lets find rotation
                WindowManager windowManager = (WindowManager) (mContext.get().getSystemService((Context.WINDOW_SERVICE)));


                int newRotation = windowManager.getDefaultDisplay().getRotation();

                if (newRotation != rotation) {
                    AdZoneLogger.sharedLogger().debug("AdRequest", "Device Orientation changed from " + rotation + " to " + newRotation);
                    rotation = newRotation;
                }


                scheduleOrientationTask();
            } catch (Exception e) {
                AdZoneLogger.sharedLogger().error("AdRequest", "Encountered errors on configuration change, " + e.getMessage());

                // Notify MRAIDBridge
                notifyOrientationChanged();
            }


        } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {

            // Send visibility change to mraid
            setVisibility(false);

            notifyWindowFocusChange(false);

        } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
            // Send visibility change to mraid
            setVisibility(true);
            notifyWindowFocusChange(true);

        }


    }


    /**
     * Schedule new rotation task
     */
    private synchronized void scheduleOrientationTask() {
        cancelOrientationTask();

        orientationTask = new OrientationTask();
        if (orientationExecutor != null)
            orientationFuture = orientationExecutor.schedule(orientationTask, 175, TimeUnit.MILLISECONDS);
    }


    /**
     * Cancel task to update mraid on new Orientation
     */
    private void cancelOrientationTask() {
        try {
            if (orientationFuture != null)
                orientationFuture.cancel(true);

            if (orientationTask != null)
                orientationTask = null;
        } catch (Exception e) {
            AdZoneLogger.sharedLogger().error("AdRequest", AdZoneError.E_30700 + " " + "Failed to stop orientation task, " + e.getMessage());
        }

    }

    /**
     * Class wrapper to delay update to mraid during configuration orientation
     */
    private class OrientationTask implements Runnable {
        @Override
        public void run() {

            try {
                if (adView != null && adView.getContext() instanceof Activity)
                    ((Activity) adView.getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            notifyOrientationChanged();
                        }
                    });

            } catch (Exception e) {
                AdZoneLogger.sharedLogger().error("AdRequest", "Failed to execute delay on Orientation task.");
            }
        }
    }

    /**
     * Setup a touch listener on the adview
     */
    private void setupTouchListener() {
        if (adView != null) {
            try {
                adView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        handleTouch(event);
                        return false;
                    }
                });
            } catch (Exception e) {
                AdZoneLogger.sharedLogger().error("AdRequest", "Failed to setup a touch listener for Adview ");

            }
        }
    }

    /**
     * Mark a touch as detected when the user presses down on the adview
     *
     * @param event touch event received by the adview
     */
    private void handleTouch(MotionEvent event) {

        if (event == null)
            return;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!touchDetected)
                    markTouchDetected();
                break;
            default:
                break;
        }
    }

    /**
     * @return true if touch was detected after the last ad click, false otherwise
     */
    protected synchronized boolean hasDetectedTouch() {
        return touchDetected;
    }

    /**
     * Mark that valid user touch were detected before processing click to open landing uri
     */
    private synchronized void markTouchDetected() {
        AdZoneLogger.sharedLogger().debug("AdRequest", "Touch detected on Adview");
        touchDetected = true;
    }


    /**
     * Reset touch event after it has been processed by the ad
     */
    protected synchronized void resetAdViewTouch() {
        AdZoneLogger.sharedLogger().debug("AdRequest", "Consumed user touch, reset to false to monitor user interaction");
        touchDetected = false;
    }

    protected boolean openUriFromAd(Uri url) {
        AdZoneLogger.sharedLogger().debug("AdRequest", "open uri " + url);
        if (url == null || adView == null)
            return false;


        if (!hasDetectedTouch())
            return false;


        // reset touch flag
        resetAdViewTouch();

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, url);
            ((Activity) adView.getContext()).startActivity(intent);

            // Inform the creative and callback
            String jsClickCmd = String.format("window.fm.nativeDidReceiveClick('%s');", getIdentifier());
            FMSDKUtils.evaluateJavascript(jsClickCmd, adView, "AdRequest", null);

            if (adRequestListener != null)
                adRequestListener.OnClicked(this);

            return true;
        } catch (Exception e) {
            AdZoneLogger.sharedLogger().error("AdRequest", "Failed to open uri " + e.toString());
        }

        return false;
    }

    // Type of ads that we will deliver
    public enum AdType {
        UNDEFINED("Undefined"),
        INTERSTITIAL("Interstitial"),
        REWARDED("Rewarded"),
        BANNER("Banner"),
        MRECT("Mrect"),
        LEADERBOARD("Leaderboard"),
        SKYSCRAPER("Skyscraper");

        private static final AdType[] allTypes = AdType.values();
        private final String label;

        AdType(String type) {
            label = type;
        }

        public static AdType adTypeFromInt(int adType) {
            AdType result = null;

            if (adType >= 0 && adType < allTypes.length) {
                switch (allTypes[adType]) {
                    case BANNER:
                        result = AdType.BANNER;
                        break;
                    case INTERSTITIAL:
                        result = AdType.INTERSTITIAL;
                        break;
                    case REWARDED:
                        result = AdType.REWARDED;
                        break;
                    case UNDEFINED:
                        result = AdType.UNDEFINED;
                        break;
                    case MRECT:
                        result = AdType.MRECT;
                        break;
                    case LEADERBOARD:
                        result = AdType.LEADERBOARD;
                        break;
                    case SKYSCRAPER:
                        result = AdType.SKYSCRAPER;
                        break;
                    default:
                        break;
                }
            }
            return result;
        }

        /**
         * Map an ad type ordinal to its expandable type
         *
         * @param adType ordinal of the ad type
         * @return the matching expandable type, or null for non inline types
         */
        public static AdZoneExpandableType adZoneExpandableTypeFromAdType(int adType) {
            AdZoneExpandableType result = null;

            if (adType >= 0 && adType < allTypes.length) {
                switch (allTypes[adType]) {
                    case BANNER:
                        result = AdZoneExpandableType.BANNER;
                        break;

                    case MRECT:
                        result = AdZoneExpandableType.MRECT;
                        break;
                    case LEADERBOARD:
                        result = AdZoneExpandableType.LEADERBOARD;
                        break;
                    case SKYSCRAPER:
                        result = AdZoneExpandableType.SKYSCRAPER;
                        break;
                    default:
                        break;
                }
            }
            return result;
        }

        @Override
        public String toString() {
            return label;
        }

    }

    // State for the ad request lifecycle
    public enum AdZoneAdRequestState {
        DEFAULT("Default"),
        LOADING("Loading"),
        FAILED("Failed"),
        READYTOSHOW("Ready to Show"),
        SHOWN("Shown");

        private final String label;

        AdZoneAdRequestState(String state) {
            label = state;
        }

        @Override
        public String toString() {
            return label;
        }
    }

}

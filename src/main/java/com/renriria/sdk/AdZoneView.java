package com.renriria.sdk;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 *
 * Class AdZoneView
 *
 * AdZoneView makes AdRequests and displays the fetched advertisement creative. Note that AdRequest execution and banner display is through this class.
 * The expandable type of AdZoneView defines the size of the view.
 *
 * AdZoneView is derived from view group i.e FrameLayout, developer can add this in layout file and pass the expandableType attribute
 *
 * Note:
 * Please note width and height values of the expandable type are converted from DP(Density-independent pixel) to pixels before setting on the web view.
 *
 */
public class AdZoneView extends FrameLayout {

    // AdZoneExpandableType- Ad size of AdZoneView on UI. Defaults to banner
    private AdZoneExpandableType expandableType = AdZoneExpandableType.BANNER;

    // Identify if the view can auto refresh - Auto Fetch Ad and display on AdZoneView
    private int refreshInterval = 60;
    private boolean autoRefreshEnabled = false;

    // AdZoneView Event Listener
    private AdZoneViewListener viewListener;

    // Webview with AdCreative
    private WebView webView;

    // AdRequest with metadata and ad creative
    private AdRequest adRequest;

    // internal listener for ad requests
    private AdRequestListener requestListener;

    /**
     * A non-null handler together with refreshActive means a refresh is scheduled;
     * stopRefreshHandler clears both. refreshInterval is in seconds.
     */
    private Handler refreshHandler;
    private boolean refreshActive;

	// Is this expanded?
    private boolean expanded = false;

    // Is this focused?
    private boolean windowFocused = true;

    /**
     * Background task for auto refresh logic
     *
     */
    private final Runnable repeatableTask = new Runnable() {
        @Override
        public void run() {
            AdZoneLogger.sharedLogger().debug("AdZoneView", "AdZoneView repeatableTask running " + refreshActive);

            // A run that was posted before stopRefreshHandler exits here without rescheduling.
            if (!refreshActive) {
                return;
            }
            try {
                autoLoadAd();
            } finally {
                // Reschedules even when autoLoadAd throws or canRefresh is false, so refreshing
                // resumes once focus returns or the ad collapses. For example, 60 s gives a 60000
                // ms delay.
                if (refreshHandler != null) {
                    refreshHandler.postDelayed(this, refreshInterval * 1000);
                }
            }
        }
    };

    /**
     * Constructor
     *
     * @param context
     * @param attrs
     * @param loadType
     */
    public AdZoneView(Context context, AttributeSet attrs, AdZoneExpandableType loadType) {
        super(context, attrs);
        // An explicit type wins over the XML expandableType attribute. readExpandableType returns
        // null only for a null context.
        if (loadType != null) {
            expandableType = loadType;
        } else {
            expandableType = readExpandableType(context, attrs);
            if (expandableType == null)
                expandableType = AdZoneExpandableType.BANNER;
        }

        initRequestListener();
    }

    /***
     * Constructor
     *
     * @param context
     */
    public AdZoneView(Context context) {
        this(context, null);
    }

    /**
     * Constructor
     *
     * @param context
     * @param attrs
     */
    public AdZoneView(Context context, AttributeSet attrs) {
        this(context, attrs, null);
    }

    /**
     * Method to set the Expandable Type
     * @param type
     * @return
     */
    public AdZoneView setAdSize(@NonNull AdZoneExpandableType type) {

        this.expandableType = type;

        // Resizes only when a web view already exists; otherwise the new type applies when showAd
        // creates one.
        adjustSizeToAd();

        return this;
    }

    /**
     * Get Expandable type
     *
     * @return
     */
    public AdZoneExpandableType getAdExpandableType() {
        return expandableType;
    }

    /**
     * Fetch ad from server and display on AdZoneView
     *
     * @param adUnitID
     * @param eventListener
     */
    public synchronized void loadAd(String adUnitID, AdZoneViewListener eventListener) {

        // An empty id reports E_30400 to the given listener and keeps the previous request and
        // listener.
        if (TextUtils.isEmpty(adUnitID)) {
            if (eventListener != null) eventListener.OnFailed(this, AdZoneError.E_30400);
            return;
        }

        if (adRequest != null) {
            adRequest.clear();
        }

        this.viewListener = eventListener;

        // autoLoadAd also comes through here, so each refresh builds a new request with the same
        // ad unit id and listener.
        adRequest = createAdRequest(adUnitID);

        // Does nothing when auto refresh is off or a refresh is already scheduled, so a
        // refresh-triggered loadAd keeps the existing timer.
        startRefreshHandler();
    }

    /**
     * Method to create ad request.
     *
     * @param adUnitId
     * @return
     */
    AdRequest createAdRequest(@NonNull String adUnitId){
        return AdZone.createExpandableAd(getContext(), adUnitId, requestListener, expandableType);
    }

    /**
     * Show ad on AdZoneView
     */
    public void showAd() {

        // Requires a request that is ready to show; otherwise E_30502 goes to the listener from
        // the last loadAd.
        if (adRequest == null || !adRequest.isReadyToShow()) {
            if (viewListener != null) viewListener.OnFailed(this, AdZoneError.E_30502);
            return;
        }

        // The previous web view is stopped, loses its client and is detached, so this view holds
        // one web view at a time.
        if (this.webView != null) {
            AdZoneLogger.sharedLogger().debug("AdZoneView", "Clear existing Webview ");
            webView.stopLoading();
            webView.setWebViewClient(null);
            AdZoneLogger.sharedLogger().debug("AdZoneView", "Remove from existing AdZoneView ");
            removeView(webView);
            this.webView = null;
        }

        createWebView(getContext());
        // The tag carries the expandable type along with the web view.
        this.webView.setTag(R.id.FM_WebViewSize, expandableType);

        adRequest.attachAdView(webView);

        setVisibility(View.VISIBLE);
        // Assumes focus on show, so canRefresh is not blocked by an earlier false.
        windowFocused = true;
    }

    /**
     * Clear ad currently displaying on banner and stops all the existing requests execution
     */

    public void clearAd() {

        try {
            if (adRequest != null) {
                adRequest.clear();
            }
            // Only the request and the refresh timer stop; the web view stays attached. Any
            // exception is reported as E_30700.
            stopRefreshHandler();
        } catch (Exception e) {
            if (viewListener != null) viewListener.OnFailed(this, AdZoneError.E_30700);
        }
    }

    /**
     * Whether AdZoneView should fetch new ad at specified time interval
     *
     * @param enabled
     */
    public void enableAutoRefresh(boolean enabled) {
        AdZoneLogger.sharedLogger().debug("AdZoneView", "AdZone auto refresh is set to " + enabled);
        this.autoRefreshEnabled = enabled;
        // Enabling does not start a timer; one starts at the next loadAd.
        if (!enabled) {
            stopRefreshHandler();
        }
    }

    /**
     * Returns the auto refresh status of AdZoneView
     *
     * @return
     */
    public boolean isAutoRefreshEnabled() {
        return autoRefreshEnabled;
    }


    @Override
    public void onVisibilityChanged(@NonNull View changedView, int visibility) {
        if (adRequest != null) {
            // INVISIBLE and GONE both count as hidden.
            if (visibility == View.VISIBLE) {
                adRequest.setVisibility(true);
            } else {
                adRequest.setVisibility(false);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A view attached again refreshes again.
        startRefreshHandler();
    }

    @Override
    protected void onDetachedFromWindow() {
        // A detached view stops refreshing, so the posted task doesn't keep it and its screen alive.
        stopRefreshHandler();
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        this.windowFocused = hasWindowFocus;

        AdZoneLogger.sharedLogger().debug("AdZoneView", "AdZoneview window focus changed " + hasWindowFocus);
        if (adRequest != null) {
            adRequest.notifyWindowFocusChange(hasWindowFocus);
        }
    }

    /**
     * Return listener associated with this view
     *
     * @return
     */
    AdZoneViewListener getAdZoneViewListener() {
        return viewListener;
    }

    /**
     * Creates Web View to render the ad creative onto
     *
     * @param context
     */
    private void createWebView(Context context) {
        webView = new WebView(context);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int widthInPixels = FMSDKUtils.convertToPixels(expandableType.getWidth(), metrics);

        int heightInPixels = FMSDKUtils.convertToPixels(expandableType.getHeight(), metrics);

        ViewGroup.LayoutParams params = this.getLayoutParams();
        // Without layout params the view fills its parent; otherwise it is resized to the ad size.
        // For example, 320 dp at density 2.0 is about 640 px.
        if (params == null) {
            params = new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
        } else {
            params.width = widthInPixels;
            params.height = heightInPixels;
        }

        setLayoutParams(params);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                widthInPixels,
                heightInPixels);

        // The web view always gets the exact ad size in pixels.
        webView.setLayoutParams(layoutParams);
        addView(webView);
        setBackgroundColor(Color.TRANSPARENT);

        requestLayout();
    }

    /**
     * Init request listener for ad request
     *
     */
    private void initRequestListener() {
        if (requestListener == null) {
            // Created once per view. Each callback reads viewListener when it fires, so a listener
            // replaced in loadAd also receives events from a request already running.
            requestListener = new AdRequestListener() {
                @Override
                public void OnLoaded(AdRequest adRequest) {
                    if (viewListener != null) viewListener.OnLoaded(AdZoneView.this);
                }

                @Override
                public void OnFailed(AdRequest adRequest, AdZoneError error) {
                    if (viewListener != null) viewListener.OnFailed(AdZoneView.this, error);
                }

                @Override
                public void OnClicked(AdRequest adRequest) {
                    if (viewListener != null) viewListener.OnClicked(AdZoneView.this);
                }

                @Override
                public void OnExpanded(AdRequest adRequest) {
                    // expanded blocks auto refresh in canRefresh until OnCollapsed.
                    expanded = true;
                    if (viewListener != null) viewListener.OnExpanded(AdZoneView.this);
                }

                @Override
                public void OnCollapsed(AdRequest adRequest) {
                    expanded = false;
                    if (viewListener != null) viewListener.OnCollapsed(AdZoneView.this);
                }

                @Override
                public void OnShown(AdRequest adRequest) {
                    if (viewListener != null) viewListener.OnShown(AdZoneView.this);
                }

                @Override
                public void OnShowFailed(AdRequest adRequest, AdZoneError adZoneError) {
                    if (viewListener != null) viewListener.OnShowFailed(AdZoneView.this, adZoneError);
                }
            };
        }
    }

    /**
     * Adjust the size of AdZoneView and its web view to the expandable type
     *
     */
    private void adjustSizeToAd() {

        if (webView != null) {
            AdZoneLogger.sharedLogger().debug("AdZoneView", "Adjust size based on ad size " + expandableType.toString());
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // MATCH_PARENT stays only when expandableType is null.
            int widthInPixels = ViewGroup.LayoutParams.MATCH_PARENT;

            int heightInPixels = ViewGroup.LayoutParams.MATCH_PARENT;

            if (expandableType != null) {
                widthInPixels = FMSDKUtils.convertToPixels(expandableType.getWidth(), metrics);
                heightInPixels = FMSDKUtils.convertToPixels(expandableType.getHeight(), metrics);
            }

            // Update Root following ad sizes
            ViewGroup.LayoutParams params = this.getLayoutParams();
            if (params != null) {
                params.width = widthInPixels;
                params.height = heightInPixels;
            } else {
                params = new FrameLayout.LayoutParams(widthInPixels, heightInPixels);
            }

            setLayoutParams(params);

            ViewGroup.LayoutParams webLayoutParams = webView.getLayoutParams();

            if (webLayoutParams == null) {
                webLayoutParams = new RelativeLayout.LayoutParams(widthInPixels, heightInPixels);
            } else {
                webLayoutParams.width = widthInPixels;
                webLayoutParams.height = heightInPixels;
            }

            webView.setLayoutParams(webLayoutParams);
            requestLayout();
        }
    }

    /**
     * Checks existence criteria for ad refresh functionality.
     *
     * @return Is it possible to refresh the view
     */
    protected synchronized boolean canRefresh() {

        // Refresh needs all three: auto refresh enabled, window focused and not expanded.
        if (autoRefreshEnabled && windowFocused && !expanded) {
            AdZoneLogger.sharedLogger().debug("AdZoneView", "AdZoneView can be refreshed ");
            return true;
        }

        AdZoneLogger.sharedLogger().debug("AdZoneView", "AdZoneView cannot be refreshed ");

        return false;
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        updateBounds();
    }

    /**
     * Computes the current bounds; the result is not kept
     */
    private void updateBounds() {
        Rect rect = new Rect();
        rect.set((int) getX(), (int) getY(), getWidth(), getHeight());
    }

    /**
     * Return expandable type
     *
     * @param context
     * @param attrs
     * @return
     */
    private AdZoneExpandableType readExpandableType(Context context, AttributeSet attrs) {
        if (context == null)
            return null;

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AdZoneExpandable, 0, 0);
        try {
            // Expandable type  parameter
            int at = typedArray.getInteger(R.styleable.AdZoneExpandable_expandableType, 0);
            return AdZoneExpandableType.expandableTypeFromInt(at);

        } catch (Exception e) {
            AdZoneLogger.sharedLogger().error("AdZoneView", AdZoneError.E_30300.toString() + " Encountered issues while reading expandable type from UI layouts ");
        } finally {
            // The TypedArray is recycled on every path, including after an exception.
            typedArray.recycle();
        }

        return AdZoneExpandableType.BANNER;
    }

    /**
     * Triggered when auto refresh is enabled
     */
    protected void autoLoadAd() {
        AdZoneLogger.sharedLogger().debug("AdZoneView", "Attempt to auto load AdZoneView");

        if (adRequest == null) {
            if (viewListener != null) {
                viewListener.OnFailed(this, AdZoneError.E_30400);
            }
            return;
        }

        if (canRefresh()) {
            // Reuses the same ad unit id and listener; loadAd clears the current request first.
            loadAd(adRequest.adUnitID, viewListener);
        }
    }

    /**
     * Create refresh handler for AdZoneView if needed
     */

    private void startRefreshHandler() {
        // Return if auto refresh not enabled
        if (! autoRefreshEnabled) {
            AdZoneLogger.sharedLogger().debug("AdZoneView", "AdZoneView RefreshHandler not enabled");
            return;
        }

        // Return if refresh handler is active already
        if (refreshActive && refreshHandler != null) {
            AdZoneLogger.sharedLogger().debug("AdZoneView", "AdZoneView RefreshHandler already active");
            return;
        }

        if (adRequest != null) {
            // get mode value from base manifest

            refreshInterval = AdZoneCoreController.getInstance().getRefreshIntervalFor(adRequest.adUnitID);
            AdZoneLogger.sharedLogger().debug("AdZoneView", "Refresh interval for " + adRequest.adUnitID + " from manifest " + refreshInterval);

            // A -1 from the per-unit lookup falls back to the global manifest value, which is not
            // range-checked. A per-unit value outside 10..600 becomes 60: for example, 5 becomes
            // 60 and 120 stays 120.
            if (refreshInterval == -1) {
                refreshInterval = AdZoneCoreController.getInstance().getRefreshInterval();

                AdZoneLogger.sharedLogger().debug("AdZoneView", "Global Refresh interval from manifest " + adRequest.adUnitID + " " + refreshInterval);
            } else if (refreshInterval < 10 || refreshInterval > 600) {
                refreshInterval = 60;
            }

            AdZoneLogger.sharedLogger().debug("AdZoneView", "Refresh interval from manifest " + refreshInterval);

            // Set refresh interval to global configurations from SDK
            if (refreshInterval == -1) {
                // Reached only when the global manifest value is also -1.
                refreshInterval = AdZoneConfigurations.sharedConfigurations().getGlobalBannerRefreshInterval();

                AdZoneLogger.sharedLogger().debug("AdZoneView", "Refresh interval from SDK configurations " + refreshInterval);
            }

            AdZoneLogger.sharedLogger().debug("AdZoneView", "AdZoneView startRefreshHandler " + refreshInterval);
            // new Handler() binds to the calling thread's Looper and throws on a thread without
            // one, so loadAd must run on a Looper thread such as the main thread.
            refreshHandler = new Handler();
            refreshActive = true;
            refreshHandler.postDelayed(repeatableTask, refreshInterval * 1000);
        }
    }

    /**
     * Stops refresh handler if needed
     */

    private void stopRefreshHandler() {

        AdZoneLogger.sharedLogger().debug("AdZoneView", "AdZoneView stopRefreshHandler " + refreshInterval);
        if (refreshHandler != null) {
            // Passing null removes every pending post, including repeatableTask.
            refreshHandler.removeCallbacksAndMessages(null);
            // A run already executing sees null in its finally block and does not post again.
            refreshHandler = null;
        }
        // Lets the next startRefreshHandler schedule again.
        refreshActive = false;
    }

    // All Getters for Test
    @VisibleForTesting(otherwise = VisibleForTesting.NONE)
    WebView getAdWebView() {
        return webView;
    }

    @VisibleForTesting(otherwise = VisibleForTesting.NONE)
    AdRequestListener getAdRequestListener() {
        return requestListener;
    }

    @VisibleForTesting(otherwise = VisibleForTesting.NONE)
    Handler getRefreshHandler() {
        return refreshHandler;
    }

    @VisibleForTesting(otherwise = VisibleForTesting.NONE)
    Runnable getRepeatableTask() {
        return repeatableTask;
    }
    @VisibleForTesting(otherwise = VisibleForTesting.NONE)
    int getAutoRefreshInterval() {
        return refreshInterval;
    }
    public AdRequest getExpandableRequest() {
        return adRequest;
    }
}

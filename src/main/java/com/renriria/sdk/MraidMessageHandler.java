/*
 * Carries out MRAID commands for one ad view. register builds an MraidBridge and a handler, then
 * maps "mraid" URI hosts to handler methods. Expand moves the web view out of its parent into a
 * full-screen RelativeLayout inside the activity's content view, saves the original parent and
 * layout params, and tags the view EXPANDED. It also starts a five-second timer that allows close.
 * closeExpanded undoes this, restoring the parent, params and orientation and tagging the view
 * DEFAULT. The FM_MRAIDState and FM_WebViewSize view tags are the shared state that isResizable
 * reads to gate close-button, timer, orientation and collapse actions.
 */
package com.renriria.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.annotation.VisibleForTesting;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.RelativeLayout;

/**
 * Mraid Bridge extension to AdView
 * Allow ads to configure AdView to resize and restore view size in order to optimize display on screen
 */
class MraidMessageHandler {

    /**
     * Sends state, position, size and error events back to the creative; its isEnabled() picks the
     * interstitial branch in closeAd, expandAd and notifySizeChange.
     */
    private MraidBridge mraidBridge;
    private AdRequest adRequest;
    /**
     * Set in the constructor only for an Activity context and reassigned by moveIntoContainer;
     * closeExpanded uses it to find the content view.
     */
    private Activity activity;
    /**
     * Null when the ad view's context is not an Activity, in which case setOrientationProperties
     * always sends an error.
     */
    private AdOrientationController orientationController;

    /**
     * Holds the flag parsed from the latest useCustomClose or expand command.
     */
    private boolean useCustomClose = false;
    /**
     * At most one timer is live, because startCloseTimer cancels the previous one before replacing
     * it.
     */
    private CountDownTimer closeTimer;

    /**
     * Saved before expanding so closeExpanded can reattach the view; if it is null, a collapse
     * leaves the view detached.
     */
    private ViewGroup originalParent;
    private ViewGroup.LayoutParams originalLayoutParams;
    /**
     * Non-null from an expand until closeExpanded or release clears it; closeExpanded does nothing
     * without it.
     */
    private RelativeLayout expandContainer;

    private MraidMessageHandler(@NonNull MraidBridge mraidBridge, @NonNull AdRequest adRequest) {
        this.mraidBridge = mraidBridge;
        this.adRequest = adRequest;

        // Orientation control needs an Activity, so any other context leaves both activity and
        // controller unset.
        if (adRequest.getAdView().getContext() instanceof Activity) {
            this.activity = (Activity) adRequest.getAdView().getContext();
            this.orientationController = new AdOrientationController(this.activity, this.mraidBridge.isEnabled());
        } else {
            this.orientationController = null;
        }
    }

    /**
     * Register the mraid message handler to the message hub.
     * @return true if the handler was registered
     */
    static boolean register(MessageHub messageHub, AdRequest adRequest) {
        // Each ad view gets its own handler, stored as a view tag and captured by every callback
        // below, so commands from one view never reach another view's handler.
        boolean success = false;

        if (messageHub == null) {
            AdZoneLogger.sharedLogger().info("MRAIDMessageHandler", "Failed to register MRAID handler, empty message handler.");
        } else if (adRequest == null) {
            AdZoneLogger.sharedLogger().info("MRAIDMessageHandler", "Failed to register Fractional handler, empty ad request.");
        } else {
            // The bridge receives the hub's full-screen flag, which MessageHub derives from the ad
            // type before calling register.
            final MraidBridge mraidBridge = new MraidBridge(adRequest.adView, messageHub.isFullScreen());
            final MraidMessageHandler mraidHandler = new MraidMessageHandler(mraidBridge, adRequest);
            adRequest.adView.setTag(R.id.FM_MRAIDHandler, mraidHandler);

            SchemeMessageHandler handler = new SchemeMessageHandler();
            handler.addCallback("usecustomclose", new MessageCallback<WebView, Uri>() {
                @Override
                public void handle(WebView view, Uri target) {
                    mraidHandler.useCustomClose(view, target);
                }
            });

            handler.addCallback("close", new MessageCallback<WebView, Uri>() {
                @Override
                public void handle(WebView webView, Uri target) {
                    mraidHandler.closeAd(webView, target);
                }
            });

            handler.addCallback("open", new MessageCallback<WebView, Uri>() {
                @Override
                public void handle(WebView webView, Uri target) {
                    mraidHandler.openUrl(webView, target);
                }
            });

            handler.addCallback("expand", new MessageCallback<WebView, Uri>() {
                @Override
                public void handle(WebView webView, Uri target) {
                    mraidHandler.expandAd(webView, target);
                }
            });

            handler.addCallback("playvideo", new MessageCallback<WebView, Uri>() {
                @Override
                public void handle(WebView webView, Uri target) {
                    mraidHandler.playVideo(target);
                }
            });

            handler.addCallback("storepicture", new MessageCallback<WebView, Uri>() {
                @Override
                public void handle(WebView webView, Uri target) {
                    mraidHandler.storePicture(target);
                }
            });

            handler.addCallback("createcalendarevent", new MessageCallback<WebView, Uri>() {
                @Override
                public void handle(WebView webView, Uri target) {
                    mraidHandler.createCalendarEvent(target);
                }
            });

            // Hosts without their own callback fall back to this entry through MessageHub.dispatch
            // and are only logged.
            handler.addCallback("*", new MessageCallback<WebView, Uri>() {
                @Override
                public void handle(WebView webView, Uri target) {
                    mraidHandler.handleUnknownMessage(target);
                }
            });
            handler.addCallback("setorientationproperties", new MessageCallback<WebView, Uri>() {
                @Override
                public void handle(WebView webView, Uri target) {
                    mraidHandler.setOrientationProperties(target);
                }
            });

            // The lowercase key matches because dispatch lowercases the URI scheme before the
            // lookup.
            messageHub.registerHandler("mraid", handler);
            success = true;
        }

        return success;
    }

    /**
     * Callback function for onShow of AdView
     */
    boolean onShowSuccess(WebView webView) {
        AdZoneLogger.sharedLogger().debug("MRAIDMessageHandler", "executeOnShowSuccess for Ad " + this.adRequest.adRequestState.toString());
        
        // Notify MRAID of ready state
        webView.setTag(R.id.FM_MRAIDState, CreativeState.DEFAULT);
        // Size notification errors are caught and logged, so the display-time metric below is
        // still recorded.
        try {
            // Screen pixels are converted to dips before notifySizeChange receives them as the
            // screen size.
            DisplayMetrics metrics = webView.getContext().getResources().getDisplayMetrics();
            notifySizeChange(FMSDKUtils.convertToDips(metrics.widthPixels, metrics), FMSDKUtils.convertToDips(metrics.heightPixels, metrics));
        } catch(Exception e) {
            AdZoneLogger.sharedLogger().error("MRAIDMessageHandler", AdZoneError.E_30604.toString() + " Failed to notify on screen size " + e.getLocalizedMessage());
        }

        // metrics
        adRequest.timeToDisplayAd = System.currentTimeMillis() - adRequest.getTimeToDisplayAd();
        // The logged value is the current time minus what getTimeToDisplayAd returned, e.g. 1750 −
        // 1000 = 750 milliseconds.
        AdZoneLogger.sharedLogger().debug("MRAIDMessageHandler", "Metrics: time to Show Ad " + adRequest.timeToDisplayAd + " milliseconds.");

        // Always returns true, even when the size notification failed.
        return true;
    }

    /**
     * Forward viewability to the MRAID bridge
     * @param isVisible
     */
    void setCloseVisible(boolean isVisible) {
        // Only the bridge's viewable flag is set here; the close button is not changed.
        mraidBridge.setViewable(isVisible);
    }

    /**
     * Release resource on cover view. (Clear timers and remove listeners)
     */
    void release() {
        // reset MRAID state if view is in expand state
        try {
            // Collapse comes first because closeExpanded needs expandContainer and
            // originalLayoutParams, which are cleared below.
            CreativeState state = (CreativeState) adRequest.adView.getTag(R.id.FM_MRAIDState);
            if (state == CreativeState.EXPANDED) {
                closeExpanded(adRequest.adView);
            }

            if (closeTimer != null) {
                closeTimer.cancel();
                closeTimer = null;
            }
        } catch(Exception e) {
            AdZoneLogger.sharedLogger().error("MRAIDMessageHandler", AdZoneError.E_30700 + " Failed to clear close button timer, " + e.getMessage());
        }

        if (expandContainer != null) {
            expandContainer = null;
        }

        originalLayoutParams = null;
    }

    boolean isUseCustomClose() {
        return useCustomClose;
    }

    /**
     * Start min time in view timer. Initiated when view is in expandable state.
     * @return true if close timer started.
     */
    boolean startCloseTimer() {
        boolean isStarted = false;
        // The timer runs only for expanded views or views with no size tag; a sized banner in its
        // default state gets false.
        if (isResizable(adRequest.adView)) {
            isStarted = true;
            if (closeTimer != null) {
                closeTimer.cancel();
            }

            // Runs 5000 ms with 625 ms ticks; the ticks do nothing, so only onFinish matters,
            // about five seconds after start.
            closeTimer = new CountDownTimer(5000L, 625L) {
                @Override
                public void onTick(long millisUntilFinished) {
                    return;
                }

                @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
                @Override
                public void onFinish() {
                    enableCloseButton();
                }
            }.start();
        }
        return isStarted;
    }

    /**
     * Explicitly enabling close button after fixed time interval.
     * @return true if the close button was enabled
     */
    private boolean enableCloseButton() {
        boolean success = false;
        try {
            if (isResizable(adRequest.adView)) {
                // Rewarded and video ads keep close hidden, and the method returns false for them.
                if (adRequest.getAdType() != AdRequest.AdType.REWARDED && !adRequest.isVideoAd()) {   // keep close hidden for rewarded and video ads
                    adRequest.allowClose();
                    success = true;
                } else {
                    AdZoneLogger.sharedLogger().debug("MRAIDMessageHandler", "Delay displaying Close button for rewarded Ad.");
                }
            }
        } catch(Exception e) {
            AdZoneLogger.sharedLogger().error("MRAIDMessageHandler", "Failed to enable close button " + e.getMessage());
        }
        return success;
    }

    /**
     * MRAID calls to notify webview that the screen size has changed
     * @param width of screen in dip (density independent pixel)
     * @param height of screen in dip
     * @return if sdk successfully notify the change in size.
     */
    boolean notifySizeChange(int width, int height) {
        boolean success = true;
        // Returns false with no bridge calls when the ad request or its view is missing.
        if (adRequest == null || adRequest.adView == null) {
            success = false;
        } else {
            AdZoneLogger.sharedLogger().debug("MRAIDMessageHandler", "Notify mraid bridge for size change  Weight = " + width + " Height = " + height);
            // notify maxSize, positions and size
            int location[] = {0, 0};
            adRequest.adView.getLocationOnScreen(location);
            // With the bridge enabled, every value uses the passed screen size. Otherwise only max
            // size does, and position and size use the view's pixel width and height. E.g. a
            // 320x50 banner on a 360x640 screen reports max size 360x640 and size 320x50.
            if (mraidBridge.isEnabled()) {
                mraidBridge.sendMaxSizeChange(width, height);
                mraidBridge.setDefaultPosition(location[0], location[1], width, height);
                mraidBridge.setCurrentPosition(location[0], location[1], width, height);
                mraidBridge.sendSizeChangeAgain(width, height);
            } else {
                mraidBridge.sendMaxSizeChange(width, height);
                mraidBridge.setCurrentPosition(location[0], location[1], adRequest.adView.getWidth(), adRequest.adView.getHeight());
                mraidBridge.setDefaultPosition(location[0], location[1], adRequest.adView.getWidth(), adRequest.adView.getHeight());
                mraidBridge.sendSizeChangeAgain(adRequest.adView.getWidth(), adRequest.adView.getHeight());
            }
        }

        return success;
    }

    /**
     * Check current state of view and its underlying view size.
     * @param view rendered webview for execution
     * @return true if view is either expanded or has no view size set
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    static boolean isResizable(WebView view) {
        boolean expandable = false;
        if (view != null) {
            // A missing FM_WebViewSize tag means the view has no fixed size type.
            AdZoneExpandableType viewSizeType = (AdZoneExpandableType) view.getTag(R.id.FM_WebViewSize);
            CreativeState state = (CreativeState) view.getTag(R.id.FM_MRAIDState);
            // E.g. a view with a size tag in DEFAULT gives false, the same view in EXPANDED gives
            // true, and a view without the tag gives true in any state.
            expandable = (viewSizeType == null || state == CreativeState.EXPANDED);
        }
        return expandable;
    }

    /**
     * MRAID Message callback function for close event.
     * @param view View to be closed
     * @param command current command.
     */
    private void closeAd(WebView view, Uri command) {
        // The enabled path reports HIDDEN and finishes the hosting activity. Otherwise
        // closeExpanded runs, which changes nothing unless the view is resizable and a container
        // exists.
        if (mraidBridge.isEnabled()) {
            AdZoneLogger.sharedLogger().debug("MRAIDMessageHandler", "Closing full screen Ad. " + command.toString());
            // close activity adviews
            try {
                mraidBridge.setState(CreativeState.HIDDEN.toString());
                if (view.getContext() instanceof Activity) {
                    ((Activity)view.getContext()).finish();
                }
            } catch(Exception e) {
                AdZoneLogger.sharedLogger().error("MRAIDMessageHandler", AdZoneError.E_30604.toString() + " Failed to close Interstitial Activity.");
            }
        } else {
            closeExpanded(view);
        }

    }

    /**
     * MRAID open command on webview object to open their website immediately.
     * @param view webview for execution
     * @param command Mraid command
     */
    private void openUrl(WebView view, Uri command) {
        // Check for user touch
        try {
            // checkUserTouch demands a detected touch for the "open" host, so open commands
            // without one are only logged. Any exception from parsing or opening is sent to the
            // creative as an "open" error.
            if (view == null || !checkUserTouch(command)) {
                AdZoneLogger.sharedLogger().debug("MRAIDMessageHandler", "mraid://open initiated without user touch, rejecting mraid command");
            } else {
                String targetUrl = command.getQueryParameter("url");
                adRequest.openUriFromAd(Uri.parse(targetUrl));
            }
        } catch(Exception e) {
            AdZoneLogger.sharedLogger().error("MRAIDMessageHandler", "Failed to exeute Mraid open command with error message, " + e.toString());
            mraidBridge.sendError("Failed to execute Mraid command ", "open");
        }
    }

    /**
     * Extract user desired configuration and move current view into empty view.
     * @param view view for execution
     * @param command command came from mraid
     */
    private void expandAd(WebView view, Uri command) {
        // Ads with the bridge enabled cannot expand; the creative gets an error and nothing else
        // changes.
        if (mraidBridge.isEnabled()) {
            mraidBridge.sendError("Cannot expand an Interstitial", "expand");
            return;
        }
        String targetUrl = command.getQueryParameter("url");

        // If the move fails, only an error is sent; state, tags and the close button are left as
        // they were.
        if (!moveIntoContainer(view)) {
            mraidBridge.sendError("Failed to expand Ad ", "expand");
        } else {
            // configure expanded views
            this.adRequest.getCloseImageButton().setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A button tap goes through closeAd with the original view and
                            // command, so the bridge-enabled check applies again.
                            closeAd(view, command);
                        }
                    }
            );
            // The assignment both records the flag and picks the button's enabled state in one
            // step.
            if ((useCustomClose = shouldUseCustomClose(command))) {
                adRequest.setCloseButtonEnabled(false);
            } else {
                adRequest.setCloseButtonEnabled(true);
            }

            // notify expanded state
            mraidBridge.setState(CreativeState.EXPANDED.toString());
            // isResizable reads this tag, so setting it before startCloseTimer is what lets the
            // timer start.
            view.setTag(R.id.FM_MRAIDState, CreativeState.EXPANDED);

            // reset position and size
            final DisplayMetrics metrics = view.getResources().getDisplayMetrics();
            // The creative is told it now fills the screen from the origin, with sizes in dips.
            mraidBridge.updatePosition(0, 0, FMSDKUtils.convertToDips(metrics.widthPixels, metrics), FMSDKUtils.convertToDips(metrics.heightPixels, metrics));
            // Close stays disallowed until the timer's enableCloseButton allows it, which never
            // happens for rewarded or video ads.
            adRequest.disableClose();

            startCloseTimer();

            view.requestFocus();
            if (adRequest.adRequestListener != null) {
                // The listener is called last, once the view sits in the container and its state
                // is EXPANDED.
                adRequest.adRequestListener.OnExpanded(adRequest);
            }
        }
    }

    /**
     * MRAID playVideo callback
     */
    private void playVideo(Uri target) {
        // play video
        AdZoneLogger.sharedLogger().debug("MRAIDMessageHandler", "playVideo - url = " + target.getQueryParameter("url"));
    }

    /**
     * MRAID store picture callback
     */
    private void storePicture(Uri command) {
        // store image
        AdZoneLogger.sharedLogger().debug("MRAIDMessageHandler", "storePicture - url = " + command.getQueryParameter("url"));
    }

    /**
     * MRAID calendar callback
     */
    private void createCalendarEvent(Uri target) {
        // create calendar event
        AdZoneLogger.sharedLogger().debug("MRAIDMessageHandler", "createCalendarEvent - url = " + target.getQueryParameter("url"));
    }

    /**
     * Handle any new messages except those listed before
     */
    private void handleUnknownMessage(Uri target) {
        // deal with other messages
        AdZoneLogger.sharedLogger().warning("MRAIDMessageHandler", "Unknown Message: " + target.toString());
    }

    /**
     * Handle orientation change message
     * @param target mraid command
     */
    private void setOrientationProperties(Uri target) {
        AdZoneLogger.sharedLogger().debug("MRAIDMessageHandler", "setOrientationProperties: " + target.toString());
        // Any of three cases sends an error: the view is not resizable, there is no controller, or
        // setOrientation returns false. Short-circuiting means setOrientation is not called when
        // either earlier check fails.
        if (!isResizable((WebView) this.adRequest.getAdView()) || this.orientationController == null || !this.orientationController.setOrientation(allowOrientationChange(target), parseForceOrientation(target))) {
            // fail
            mraidBridge.sendError("failed to execute setOrientation", target.toString());
        }
    }

    /**
     * Handle custom close message
     * @param target custom close mraid command
     */
    private void useCustomClose(WebView view, Uri target) {
        // A null command is only logged; the creative gets no error.
        if (target == null) {
            AdZoneLogger.sharedLogger().error("MRAIDMessageHandler", AdZoneError.E_30604 + " Failed to execute useCustomCloseMessage, empty command");
            return;
        }

        try {
            // The flag is stored even for views that are not resizable; only resizable views have
            // the button changed.
            useCustomClose = shouldUseCustomClose(target);
            if (isResizable(view)) {
                // false allows close; true disables the close button.
                if (!useCustomClose) {
                    this.adRequest.allowClose();
                } else {
                    adRequest.setCloseButtonEnabled(!useCustomClose);
                }
            }
        } catch(Exception e) {
            AdZoneLogger.sharedLogger().error("MRAIDMessageHandler", AdZoneError.E_30604 + " Failed to execute useCustomCloseMessage command " + e.getMessage());
            mraidBridge.sendError("Failed to execute use custom close ", target.getHost());
        }
    }

    protected void onWindowFocusChanged(boolean hasWindowFocus) {
        AdZoneLogger.sharedLogger().debug("MRAIDMessageHandler", "Ad view focus changed " + hasWindowFocus);
    }

    /**
     * Only the exact string "true" counts, so "TRUE", "1" or a missing parameter all give false.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    boolean shouldUseCustomClose(Uri target) {
        boolean shouldUseCustomClose = false;
        if (target != null) {
            String close = target.getQueryParameter("shouldUseCustomClose");
            shouldUseCustomClose = (close != null && close.equals("true"));
        }

        return shouldUseCustomClose;
    }

    /**
     * Same rule as shouldUseCustomClose: only the exact string "true" allows the change.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    boolean allowOrientationChange(Uri target) {
        boolean allowOrientationChange = false;
        if (target != null) {
            String orientation = target.getQueryParameter("allowOrientationChange");
            allowOrientationChange = (orientation != null && orientation.equals("true"));
        }

        return allowOrientationChange;
    }

    /**
     * A null target gives NONE without a lookup; otherwise the raw forceOrientation value,
     * possibly null, goes to fromValue.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    ForcedOrientation parseForceOrientation(Uri target) {
        ForcedOrientation orientation = ForcedOrientation.NONE;
        if (target == null) {
            return orientation;
        }

        String forceOrientation = target.getQueryParameter("forceOrientation");
        return ForcedOrientation.NONE.fromValue(forceOrientation);
    }

    /**
     * A null view, or one already in the expand container, keeps whatever was saved before.
     */
    private void saveOriginalLayout(WebView view) {
        // Without the container check, a second expand would record the container itself as the
        // original parent, and a collapse would reattach the view there.
        if (view != null && (expandContainer == null || view.getParent() != expandContainer)) {
            originalParent = (ViewGroup) view.getParent();
            originalLayoutParams = view.getLayoutParams();
        }
    }

    // Prepare full-screen container for the expanded ad
    private void createExpandContainer(Context context) {
        // A reused container is emptied and detached first, since Android's addView throws if the
        // child already has a parent.
        if (expandContainer == null) {
            expandContainer = new RelativeLayout(context);
        } else {
            expandContainer.removeAllViews();
            if (expandContainer.getParent() != null)
                ((ViewGroup) expandContainer.getParent()).removeView(expandContainer);
        }

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        expandContainer.setLayoutParams(layoutParams);
        expandContainer.setBackgroundColor(Color.LTGRAY);
        expandContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the close button and gives it a fixed size, anchored top-right with equal margins from
     * dimension resources; moveIntoContainer adds it to the container afterwards.
     */
    void layoutCloseButton(Context context) {
        adRequest.hideCloseButton();

        // Layout close button
        RelativeLayout.LayoutParams closeLayoutParams = new RelativeLayout.LayoutParams((int) context.getResources()
                .getDimension(R.dimen.closeButtonWidth), (int) context.getResources()
                .getDimension(R.dimen.closeButtonHeight));
        closeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        closeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

        int margin = (int) context.getResources().getDimension(R.dimen.closeButtonMargin);
        closeLayoutParams.setMargins(margin, margin, margin, margin);
        adRequest.getCloseImageButton().setLayoutParams(closeLayoutParams);
    }

    /**
     * Returns false with no changes for a null view or a non-Activity context, because the
     * container must join an activity's content view.
     */
    private boolean moveIntoContainer(WebView view) {
        boolean success = false;
        if (view == null || !(view.getContext() instanceof Activity)) {
            ;   // do nothing
        } else {
            // clear original view group
            saveOriginalLayout(view);
            // The view must leave its current parent before expandContainer.addView can accept it.
            if (originalParent != null) {
                originalParent.removeView(view);
            }

            createExpandContainer(view.getContext());
            layoutCloseButton(view.getContext());

            AdZoneLogger.sharedLogger().debug("MRAIDMessageHandler", "mraid:expand Adding Ad to expanded container");
            activity = (Activity)view.getContext();
            ViewGroup parentView = activity.findViewById(Window.ID_ANDROID_CONTENT);
            parentView.addView(expandContainer);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            layoutParams.topMargin = 0;
            layoutParams.leftMargin = 0;

            view.setVisibility(View.VISIBLE);
            view.setLayoutParams(layoutParams);
            // The view goes in before the close button so the button is drawn on top of it.
            expandContainer.addView(view);
            expandContainer.addView(adRequest.getCloseImageButton());

            success = true;
        }

        return success;
    }

    /**
     * Returns true only when the view is resizable and a container exists. Otherwise, or on an
     * exception, which is logged, it returns false.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    boolean closeExpanded(WebView view) {
        boolean success = false;
        try {
            AdZoneLogger.sharedLogger().debug("MRAIDMessageHandler", "Closing expanded view ");
            if (isResizable(view) && expandContainer != null) {
                // Cancelling stops a pending timer from allowing close after the collapse.
                if (closeTimer != null)
                    closeTimer.cancel();

                // reset orientation
                if (orientationController != null && orientationController.getOriginalOrientation() != null) {
                    this.orientationController.resetOrientation();
                }

                ViewGroup parentView = activity.findViewById(Window.ID_ANDROID_CONTENT);
                if (parentView != null) {
                    parentView.removeView(expandContainer);
                }

                // Both the given view and the ad request's view are removed in case they differ,
                // then the rest, including the close button.
                expandContainer.removeView(view);
                expandContainer.removeView(adRequest.getAdView());
                expandContainer.removeAllViews();
                // Clearing this lets the next expand build a fresh container and record a fresh
                // original parent.
                expandContainer = null;
                adRequest.hideCloseButton();

                if (originalLayoutParams != null) {
                    view.setLayoutParams(originalLayoutParams);
                    view.setVisibility(View.VISIBLE);
                }

                if (originalParent != null) {
                    // The saved params are reused; with no saved parent, the view stays detached.
                    originalParent.addView(view, originalLayoutParams);
                }

                // Notify MRAID of default state
                mraidBridge.setState("default");
                // Back in DEFAULT, a view with a size tag is no longer resizable, so timer and
                // close-button actions stop applying.
                view.setTag(R.id.FM_MRAIDState, CreativeState.DEFAULT);
                if (adRequest.adRequestListener != null) {
                    adRequest.adRequestListener.OnCollapsed(adRequest);
                }
                success = true;
            }
        } catch (Exception e) {
            AdZoneLogger.sharedLogger().error("MRAIDMessageHandler", AdZoneError.E_30604 + " Failed while closing expanded view " + e.getMessage());
        }

        return success;
    }

    /**
     * Mraid commands require updating to find if user touch was involved in execution of the command or not.
     * @param command command for request
     * @return true if command contains user touch or command does not need user touch
     */
    boolean checkUserTouch(Uri command) {
        // A null command fails, an "open" host in any case needs a detected touch, and every other
        // host passes.
        boolean success = true;

        if (command == null) {
            success = false;
        } else if (command.getHost().equalsIgnoreCase("open")) {
            success = adRequest.hasDetectedTouch();
        }

        return success;
    }
}

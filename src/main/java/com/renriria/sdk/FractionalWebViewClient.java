/*
 * Routes a WebView's navigations and page loads through a MessageHub that this client owns and
 * creates for one ad request. Both shouldOverrideUrlLoading overloads offer each URL to the hub
 * first, so URLs the hub handles never navigate. A finished page other than the clear-URL resource
 * is passed to the hub's listeners after a 100 ms delay, through a notifier that holds the view
 * and hub weakly. Load errors on the boot URL or the bootloader script are reported to the request
 * as show failures.
 */
package com.renriria.sdk;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.VisibleForTesting;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;

class FractionalWebViewClient extends WebViewClient {
    /**
     * One hub per client, created from the ad request; onReceivedError reaches the request through
     * it.
     */
    private final MessageHub messageHub;

    public FractionalWebViewClient(AdRequest adRequest) {
        messageHub = new MessageHub(adRequest);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        AdZoneLogger.sharedLogger().debug("AdZoneWebViewClient", "Page Started - " + url);
    }

    // This specifies what url to open (or not open)
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        final Uri uri = Uri.parse(url);
        AdZoneLogger.sharedLogger().debug("AdZoneWebViewClient", "URL Loading A: " + url);
        // When the hub handles the URI, returning true stops the WebView from loading it;
        // otherwise the default decision applies.
        return messageHub.dispatch(webView, uri) || super.shouldOverrideUrlLoading(webView, url);

    }

    /**
     * Same routing as the string overload, for WebViews that pass a request object instead.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
        final Uri uri = request.getUrl();
        AdZoneLogger.sharedLogger().debug("AdZoneWebViewClient", "URL Loading B: for request " + request.getUrl() + " : " + request.getMethod() + " : MainFrame: " + request.isForMainFrame() + " : Gesture: " +request.hasGesture());

        return messageHub.dispatch(webView, uri)  || super.shouldOverrideUrlLoading(webView, request);

    }

    @Override
    public void onPageFinished(WebView view, String url){
        final Uri uri = Uri.parse(url);
        AdZoneLogger.sharedLogger().debug("AdZoneWebViewClient", "Page Loaded - " + uri);

        // Loads of the clear-URL resource are not reported to the listeners.
        if (!uri.toString().equals(view.getResources().getString(R.string.clearURLPath)))
            notifyPageLoaded(view, uri);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        if (error != null) {
            AdZoneLogger.sharedLogger().debug("AdZoneWebViewClient", "URL onReceivedError for error: " + error.getDescription().toString());

        }
        if (request != null && request.getUrl() != null) {
            AdZoneLogger.sharedLogger().debug("AdZoneWebViewClient", "onReceivedError for request " + request.getUrl() + " : " + request.getMethod() + " : " + request.isForMainFrame() );
            // A failure loading the boot URL, or the bootloader.min.js script when the hub has an
            // ad request, ends the show with E_30504; errors on other resources are only logged.
            if (request.getUrl().toString().contains(AdZoneCoreController.getInstance().buildBootUrl()) || (request.getUrl().toString().contains("bootloader.min.js") && messageHub.adRequest != null)) {
                messageHub.adRequest.notifyShowFailure(AdZoneError.E_30504);
            }
        }

    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    void notifyPageLoaded(WebView view, Uri uri) {
        AdZoneLogger.sharedLogger().debug("AdZoneWebViewClient", "Notify message handlers " + uri);
        try {
            // new Handler() binds to the calling thread's Looper and throws on a thread without
            // one; that exception is caught below and logged.
            Handler handler = new Handler();
            // postDelayed returns false if the message could not be queued, for example when the
            // looper is quitting; that case is only logged.
            if (!handler.postDelayed(new PageLoadNotifier(messageHub, view, uri), 100))
                AdZoneLogger.sharedLogger().error("AdZoneWebViewClient", "Failed to notify message handlers ");
        } catch (final Exception ex) {
            AdZoneLogger.sharedLogger().error("AdZoneWebViewClient", "Failed to create notifier on page load " + ex.getMessage());
        }
    }

    /**
     * Holds the WebView and hub weakly, so a pending post does not keep a destroyed WebView or hub
     * alive; the page's Uri is held normally, so the listeners always get it.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    static final class PageLoadNotifier implements Runnable {
        private final WeakReference<MessageHub> hubRef;
        private final WeakReference<WebView> viewRef;
        private final Uri uri;

        protected PageLoadNotifier(MessageHub hub, WebView view, Uri uri) {
            hubRef = new WeakReference<>(hub);
            viewRef = new WeakReference<>(view);
            this.uri = uri;
        }

        @Override
        public void run() {
            try {
                // Either reference may have been cleared during the delay; then nothing is
                // notified and only a warning is logged.
                final MessageHub hub = hubRef.get();
                final WebView view = viewRef.get();
                AdZoneLogger.sharedLogger().debug("AdZoneWebViewClient", "Validate message handler for Page loaded notification " + uri);
                if (view != null && hub != null) {
                    AdZoneLogger.sharedLogger().debug("AdZoneWebViewClient", "Notify message handlers about Page load " + uri);

                    hub.notifyListeners(view, uri);
                } else {
                    AdZoneLogger.sharedLogger().warning("AdZoneWebViewClient", "Cannot notify message handlers on destroyed object");
                }
            } catch (final Exception ex) {
                // Exceptions thrown by listeners end up here and are logged, so they do not escape
                // the posted message.
                AdZoneLogger.sharedLogger().error("AdZoneWebViewClient", "Failed to notify creative about Page load " + ex.getMessage());
            }
        }
    }
}

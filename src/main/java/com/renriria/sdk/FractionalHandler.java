/*
 * Turns the creative's "fm" scheme messages and page-load events into actions on one ad request.
 * register builds a single handler bound to the request and maps each message name to one of its
 * methods through a SchemeMessageHandler. It registers that handler under "fm" on the hub and adds
 * a hub listener that reacts to loaded pages. Failure messages become load or show failures with
 * fixed error codes, and success messages either log or show the creative. The version message
 * fills a static field that getVersion reads.
 */
package com.renriria.sdk;

import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.webkit.WebView;

/**
 * Handles the messages the creative sends under the "fm" scheme.
 */
class FractionalHandler {
    private AdRequest adRequest;
    /**
     * Static, so it is shared by every handler and request; the last version message received
     * wins, and it stays null until one arrives.
     */
    private static String version = null;


    FractionalHandler(@NonNull final AdRequest adRequest) {
        this.adRequest = adRequest;
    }

    /**
     * Returns false and registers nothing when either argument is null; otherwise it adds both the
     * scheme handler and the page listener, then returns true.
     */
    static boolean register(MessageHub hub, AdRequest adRequest) {
        if (hub == null)
            AdZoneLogger.sharedLogger().info("Fractional", "Failed to register Fractional handler, empty message handler.");
        else if (adRequest == null)
            AdZoneLogger.sharedLogger().info("Fractional", "Failed to register Fractional handler, empty ad request.");
        else {
            // One instance serves every callback below, so all of them act on the same ad request.
            final FractionalHandler fractional = new FractionalHandler(adRequest);
            final SchemeMessageHandler sh = new SchemeMessageHandler();
            sh.addCallback("version", new MessageCallback<WebView, Uri>() {
                @Override
                public void handle(WebView webView, Uri uri) {
                    fractional.onVersion(uri);
                }
            });
            sh.addCallback("failload", new MessageCallback<WebView, Uri>() {
                @Override
                public void handle(WebView webView, Uri uri) {
                    fractional.onFailLoad(uri);
                }
            });
            sh.addCallback("nobid", new MessageCallback<WebView, Uri>() {
                @Override
                public void handle(WebView webView, Uri uri) {
                    fractional.onNoBid(uri);
                }
            });
            sh.addCallback("loadsuccess", new MessageCallback<WebView, Uri>() {
                @Override
                public void handle(WebView webView, Uri uri) {
                    fractional.onLoadSuccess(uri);
                }
            });
            sh.addCallback("loadfailure", new MessageCallback<WebView, Uri>() {
                @Override
                public void handle(WebView webView, Uri uri) {
                    fractional.onLoadFailure(uri);
                }
            });
            sh.addCallback("showadsuccess", new MessageCallback<WebView, Uri>() {
                @Override
                public void handle(WebView webView, Uri uri) {
                    fractional.onShowAdSuccess(uri);
                }
            });
            sh.addCallback("showadfailure", new MessageCallback<WebView, Uri>() {
                @Override
                public void handle(WebView webView, Uri uri) {
                    fractional.onShowAdFailure(uri);
                }
            });
            // The "*" entry is routed to onUnknownMessage, which only logs the URI.
            sh.addCallback("*", new MessageCallback<WebView, Uri>() {
                @Override
                public void handle(WebView webView, Uri uri) {
                    fractional.onUnknownMessage(uri);
                }
            });
            sh.addCallback("shouldrewarduser", new MessageCallback<WebView, Uri>() {
                @Override
                public void handle(WebView webView, Uri uri) {
                    fractional.onShouldRewardUser(uri);
                }
            });

            hub.registerHandler("fm", sh);
            // This listener is not tied to the "fm" scheme; the hub calls it with loaded pages,
            // which is how the boot page starts the creative load.
            hub.addListener(new MessageCallback<WebView, Uri>() {
                @Override
                @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                public void handle(WebView webView, Uri uri) {
                    fractional.handleLoadedUrl(webView, uri);
                }
            });
            return true;

        }
        return false;

    }

    static String getVersion() {
        return version;
    }

    private static void parseVersion(@NonNull final Uri uri) {
        // Yields null when the URI has no versionString parameter, overwriting any earlier value.
        version = uri.getQueryParameter("versionString");
    }

    private void onVersion(final Uri uri) {
        parseVersion(uri);
    }

    private void onFailLoad(final Uri uri) {
        AdZoneLogger.sharedLogger().warning("Fractional", "Fail load " + uri.toString());
        adRequest.notifyLoadFailure(AdZoneError.E_30401);
     }

    private void onNoBid(final Uri uri) {
        AdZoneLogger.sharedLogger().warning("Fractional", "Ad request failed " + uri.toString());
        // Same outcome as a fail-load: both are reported as a load failure with E_30401, so the
        // request cannot tell them apart.
        adRequest.notifyLoadFailure(AdZoneError.E_30401);
    }

    private void onShouldRewardUser(final Uri uri) {
        AdZoneLogger.sharedLogger().debug("Fractional", "shouldrewarduser " + uri.toString());
        // The cast is only reached for REWARDED requests; for any other type the message is logged
        // and ignored.
        if (adRequest.getAdType() == AdRequest.AdType.REWARDED)
            ((RewardedAdRequest) adRequest).rewardUser();
    }


    /**
     * Only logged; the creative is shown later, on a showadsuccess message.
     */
    private void onLoadSuccess(final Uri uri) {
        AdZoneLogger.sharedLogger().debug("Fractional", "onloadsuccess " + uri.toString());
    }

    /**
     * Reported to the request as a show failure with E_30503, which keeps it distinct from
     * showadfailure's E_30504.
     */
    private void onLoadFailure(final Uri uri) {
        AdZoneLogger.sharedLogger().debug("Fractional", "onloadfailure " + uri.toString());
        adRequest.notifyShowFailure(AdZoneError.E_30503);
    }

    private void onShowAdSuccess(final Uri uri) {
        AdZoneLogger.sharedLogger().debug("Fractional", "onshowadsuccess " + uri.toString());
        adRequest.showAdCreative();
    }

    private void onShowAdFailure(final Uri uri) {
        AdZoneLogger.sharedLogger().debug("Fractional", "onshowadfailure " + uri.toString());
        adRequest.notifyShowFailure(AdZoneError.E_30504);
    }

    private void onUnknownMessage(final Uri uri) {
        AdZoneLogger.sharedLogger().warning("Fractional", "Unknown Message: " + uri.toString());
     }


    /**
     * Returns true for any non-null page other than the clear-URL resource, whether or not it
     * triggered a load. Only a URL containing the core controller's boot URL starts loadCreative.
     * For example, the clear URL returns false and does nothing.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private boolean handleLoadedUrl(final WebView webView, final Uri uri) {
        if (webView != null && uri != null && !uri.toString().equals(webView.getResources()
                .getString(R.string.clearURLPath))) {
            if (uri.toString().contains(AdZoneCoreController.getInstance().buildBootUrl()))
                adRequest.loadCreative();
            return true;
        }
        return false;
    }

}

/*
 * Rendering only marks the request ready and reports success, while Show hands it to
 * FullScreenAdActivity.
 */
package com.renriria.sdk;

import android.content.Context;

/**
 * A full-screen ad, shown in the SDK's own activity.
 */
public class InterstitialAdRequest extends AdRequest {

    InterstitialAdRequest(Context context, String adUnit, AdRequestListener requestListener) {
        super(context, adUnit, requestListener);
        adType = AdType.INTERSTITIAL;
    }

    @Override
    protected void renderAd() {
        // The state is set before the listener is told, so a Show from the load callback finds the
        // request ready.
        changeState(AdZoneAdRequestState.READYTOSHOW);
        notifyLoadSuccess();
    }

    @Override
    public boolean Show() {
        return FullScreenAdActivity.show(this);
    }
}

package com.renriria.sdk;

import android.content.Context;

/**
 * A full-screen ad, loaded and shown as an interstitial, that rewards the user when the creative
 * says so; it gets no close button from the close timer.
 */
public class RewardedAdRequest extends InterstitialAdRequest {

    RewardedAdRequest(Context context, String adUnit, RewardedAdRequestListener requestListener) {
        super(context, adUnit, requestListener);
        adType = AdType.REWARDED;
    }

    void rewardUser() {
        AdZoneLogger.sharedLogger().debug("AdRequest", "Rewarding user for " + adUnitID);
        if (adRequestListener instanceof RewardedAdRequestListener) {
            ((RewardedAdRequestListener) adRequestListener).OnRewarded(this);
        }
    }
}

package com.renriria.sdk;

import android.content.Context;

/**
 * A full-screen ad that rewards the user when the creative says so; it gets no close button from
 * the close timer.
 */
public class RewardedAdRequest extends AdRequest {

    RewardedAdRequest(Context context, String adUnit, RewardedAdRequestListener requestListener) {
        super(context, adUnit, requestListener);
        adType = AdType.REWARDED;
    }

    @Override
    protected void renderAd() {
        changeState(AdZoneAdRequestState.READYTOSHOW);
        notifyLoadSuccess();
    }

    @Override
    public boolean Show() {
        return FullScreenAdActivity.show(this);
    }

    void rewardUser() {
        AdZoneLogger.sharedLogger().debug("AdRequest", "Rewarding user for " + adUnitID);
        if (adRequestListener instanceof RewardedAdRequestListener) {
            ((RewardedAdRequestListener) adRequestListener).OnRewarded(this);
        }
    }
}

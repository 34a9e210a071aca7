package com.renriria.sdk;

import android.content.Context;

/**
 * An inline ad of one of the expandable sizes, shown by AdZoneView.
 */
public class ExpandableAdRequest extends AdRequest {

    ExpandableAdRequest(Context context, String adUnit, AdRequestListener requestListener, AdZoneExpandableType expandableType) {
        super(context, adUnit, requestListener);
        adType = adTypeOf(expandableType);
    }

    private static AdType adTypeOf(AdZoneExpandableType expandableType) {
        if (expandableType == null) return AdType.BANNER;
        switch (expandableType) {
            case MRECT:
                return AdType.MRECT;
            case LEADERBOARD:
                return AdType.LEADERBOARD;
            case SKYSCRAPER:
                return AdType.SKYSCRAPER;
            default:
                return AdType.BANNER;
        }
    }

    @Override
    protected void renderAd() {
        changeState(AdZoneAdRequestState.READYTOSHOW);
        notifyLoadSuccess();
    }

    /** An inline ad is shown by the AdZoneView that requested it, not by Show. */
    @Override
    public boolean Show() {
        AdZoneLogger.sharedLogger().debug("AdRequest", "Inline ads are shown through AdZoneView.showAd");
        return false;
    }
}

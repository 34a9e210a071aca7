package com.bridano.sdkandroid.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.bridano.sdkandroid.core.interfaces.BridaNoCallBack;

/**
 * The SDK's entry for apps: init sets up BridaNoSdk with the app key and callback, creates the
 * manager, registers its receiver and starts it; the other calls hand on to the manager.
 */
public class BridaNoVideoSdk extends BridaNoBase {

    private BridaNoManagerBase manager;

    public BridaNoVideoSdk() {
        super();
    }

    @Override
    public void init(final Context parentContext, final String appId) {
        init(parentContext, appId, null);
    }

    @Override
    public void init(final Context parentContext, final String appId, BridaNoCallBack bridaNoCallBack) {
        BridaNoSdk sdk = BridaNoSdk.getInstance();
        sdk.setAppKey(appId);
        sdk.setCallback(bridaNoCallBack);
        manager = new BridaNoManagerBase(parentContext.getApplicationContext(), sdk);
        manager.registerReceiver2();
        manager.start();
    }

    @Override
    public void setBridaNoCallBack(BridaNoCallBack bridaNoCallBack) {
        BridaNoSdk.getInstance().setCallback(bridaNoCallBack);
    }

    @Override
    public boolean videoIsAvailableForPlacement(String placementCode) {
        return manager != null && manager.isVideoAvailable(placementCode);
    }

    /**
     * Plays the placement's downloaded video (offline: the dictionary's campaign of the placement)
     * in the SDK's player, entering with the animation (an anim resource, or 0). Nothing plays when
     * no video is available for the placement.
     */
    @Override
    public void playAdForPlacement(Context context, String placementCode, int animation) {
        Campaign campaign = manager == null ? null
                : manager.offline ? manager.findCampaignByPlacement(placementCode) : manager.getAvailableCampaign(placementCode);
        if (campaign == null) {
            Logger.log(BridaNoSdk.getInstance().isInitialized(), BridaNoManagerBase.SDK_PACKAGE, "[BridaNo] No video is available for the placement " + placementCode, Logger.LogLevel.LOG_INFO);
            return;
        }
        Intent intent = new Intent(context, VideoPlayerActivity.class)
                .putExtra(SdkFragment.KEY_SETTINGS, manager.getSdkSession())
                .putExtra(SdkFragment.KEY_CAMPAIGN, campaign)
                .putExtra(SdkFragment.KEY_ANIMATION, animation);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Verbose logging follows the manager's test mode, which the log calls read.
     */
    @Override
    public void setVerboseTag(boolean verboseTag) {
        if (manager != null) {
            manager.setTestMode(verboseTag);
        }
    }
}

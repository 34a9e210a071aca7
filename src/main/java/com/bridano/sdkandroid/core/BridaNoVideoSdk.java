package com.bridano.sdkandroid.core;

import android.content.Context;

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
     * Verbose logging follows the manager's test mode, which the log calls read.
     */
    @Override
    public void setVerboseTag(boolean verboseTag) {
        if (manager != null) {
            manager.setTestMode(verboseTag);
        }
    }
}

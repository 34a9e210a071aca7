package com.bridano.sdkandroid.core.interfaces;

import com.bridano.sdkandroid.core.BridaNoBase;

import java.util.HashMap;

/**
 * The app's callback: told when the available campaigns change, when a view is validated (with
 * its status and reward), and when the ad view has gone (with its status and reward).
 */
public interface BridaNoCallBack {
    void bridaNoCampaignsUpdate();

    void bridaNoDidValidateView(HashMap<BridaNoBase.VCData, String> data);

    void bridaNoViewDidDisappearWithViewInformation(HashMap<BridaNoBase.VCData, String> data);
}

package com.bridano.sdkandroid.core;

import android.content.Context;

import com.bridano.sdkandroid.core.interfaces.BridaNoCallBack;

import java.util.Map;

/**
 * Base class for the SDK.
 */
abstract public class BridaNoBase {

    /**
     * Subclasses provide the real SDK; these bodies are no-op defaults.
     */
    protected BridaNoBase() {}

    public void init(final Context parentContext, final String appId) {

    }

    public void init(final Context parentContext, final String appId, BridaNoCallBack bridaNoCallBack) {}

    public void setBridaNoCallBack(BridaNoCallBack bridaNoCallBack) {}

    /**
     * By default no placement ever has a video available.
     */
    public boolean videoIsAvailableForPlacement(String placementCode) {return false;}

    public void playAdForPlacement(Context context, String placementCode, int animation) {}

    public void setVerboseTag(boolean verboseTag) {}

    /**
     * A null map is ignored. Otherwise the map is passed on to the BridaNoManagerBase singleton.
     */
    public void setUserInfos(Map <VCUserInfos, String> infos) {
        if (infos != null) {
            BridaNoManagerBase.getInstance().setUserInfos(infos);
        }
    }

    /**
     * Data keys: status code and reward.
     */
    public enum VCData {
        VC_DATA_STATUS_CODE,
        VC_DATA_REWARD,
    }

    /**
     * User information keys.
     */
    public enum VCUserInfos {
        VC_USER_GENDER,
        VC_USER_BIRTH_YEAR,
        VC_USER_APP_ID;
    }

    /**
     * Possible user gender values.
     */
    public enum VCUserGender {
        VC_USER_GENDER_MALE,
        VC_USER_GENDER_FEMALE,
        VC_USER_GENDER_UNDEFINED;
    }

    /**
     * Status codes.
     */
    public enum VCStatusCode {
        VC_STATUS_CODE_SUCCESS,
        VC_STATUS_CODE_CANCEL,
        VC_STATUS_CODE_ERROR;
    }
}

/*
 * Holds an advert code and a video id read from the JSON keys advertCode and videoId, and exposes
 * both through read-only getters; being Serializable, it can be passed in intents and bundles.
 */
package com.bridano.sdkandroid.core;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Advert code and video id, parsed with Gson.
 */
class AdvertVideo implements Serializable{
    @SerializedName("advertCode")
    private String advertCode;
    @SerializedName("videoId")
    private String videoId;

    public String getAdvertCode() {
        return advertCode;
    }

    public String getVideoId() {
        return videoId;
    }
}

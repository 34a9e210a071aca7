/*
 * Gson fills this from the init reply by the serialized names; keys missing from the JSON leave
 * code and ttl at 0 and the other fields null. The SDK settings arrive under "data", and ttl has
 * no setter.
 */
package com.bridano.sdkandroid.core;

import com.google.gson.annotations.SerializedName;

class InitResponse {
    @SerializedName("code")
    private int code;
    @SerializedName("ttl")
    private int ttl;
    @SerializedName("error")
    private String error;
    @SerializedName("data")
    private SdkSettings data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getTtl() {
        return this.ttl;
    }

    public String getError() {
        return this.error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public SdkSettings getData() {
        return this.data;
    }

    public void setData(SdkSettings data) {
        this.data = data;
    }
}

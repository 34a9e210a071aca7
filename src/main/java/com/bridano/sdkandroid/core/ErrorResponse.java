/*
 * ErrorResponse holds the fields of an error body parsed by Gson, with plain getters and setters.
 * The JSON key "code" fills statusCode, and an absent code leaves it at 0.
 */
package com.bridano.sdkandroid.core;

import com.google.gson.annotations.SerializedName;

/**
 * Model for parsing error responses into
 * 
 */
class ErrorResponse {

    @SerializedName("error")
    private String error;
    @SerializedName("networkCode")
    private String networkCode;
    @SerializedName("viewCode")
    private String viewCode;
    @SerializedName("code")
    private int statusCode;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getViewCode() {
        return viewCode;
    }

    public void setViewCode(String viewCode) {
        this.viewCode = viewCode;
    }

    public String getNetworkCode() {
        return networkCode;
    }

    public void setNetworkCode(String networkCode) {
        this.networkCode = networkCode;
    }
}

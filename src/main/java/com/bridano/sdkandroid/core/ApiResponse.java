package com.bridano.sdkandroid.core;

import com.google.gson.annotations.SerializedName;

/**
 * Internal class used to parse the JSON response of the API.
 *
 */
public class ApiResponse {

    /**
     * Gson fills these from the named JSON keys. An absent key leaves 0 for ints and null for
     * objects.
     */
    @SerializedName("code")
    private int statusCode;

    @SerializedName("ttl")
    private int ttl;

    @SerializedName("error")
    private String errorMessage;

    @SerializedName("data")
    private EntitiesResponse data;

    /**
     * @return the statusCode
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * @return the ttl
     */
    public int getTtl() {
        return ttl;
    }

    /**
     * @return the errorMessage
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * @return the data
     */
    public EntitiesResponse getData() {
        return data;
    }
}

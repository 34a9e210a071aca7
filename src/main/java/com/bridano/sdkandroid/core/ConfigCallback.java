package com.bridano.sdkandroid.core;

/**
 * Callback that receives the ApiResponse2 result of a config request.
 */
interface ConfigCallback extends BaseCallback {

    void onResult(ApiResponse2 response);

}

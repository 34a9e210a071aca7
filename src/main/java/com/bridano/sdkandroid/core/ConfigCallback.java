package com.bridano.sdkandroid.core;

/**
 * Callback that receives the InitResponse result of a config request.
 */
interface ConfigCallback extends BaseCallback {

    void onResult(InitResponse response);

}

/*
 * Callback that delivers one Campaign through onResult, on top of BaseCallback.
 */
package com.bridano.sdkandroid.core;

interface AdCallback extends BaseCallback {

    void onResult(Campaign campaign);

}

package com.bridano.sdkandroid.core;

/**
 * Used to communicate with the manager, after receiving a response
 * to the complete view request
 *
 */
interface ViewCompleteListener extends BaseCallback {

    /**
     * Callback used to send information back to the manager
     */
    void onViewCompleted();
}

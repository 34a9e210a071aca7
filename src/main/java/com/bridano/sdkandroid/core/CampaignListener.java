/*
 * Callback interface that receives campaign API responses and reported string pairs.
 */
package com.bridano.sdkandroid.core;

interface CampaignListener extends BaseListener {

    void onCampaignsReceived(ApiResponse apiResponse);

    /**
     * Both arguments are strings, including the one named success.
     */
    void reportPair(String success, String message);
}

/*
 * Passes the campaign id and status extras of each received broadcast, as one pair, to the
 * listener given at construction.
 */
package com.bridano.sdkandroid.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignStatusReceiver extends BroadcastReceiver {

    private CampaignListener listener = null;

    public CampaignStatusReceiver(CampaignListener campaignListener) {

        listener = campaignListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Without a listener the broadcast is dropped; a missing extra reaches reportPair as null.
        if (listener != null)
            listener.reportPair(intent.getStringExtra("com.bridano.sdkandroid.CAMPAIGN_ID"), intent.getStringExtra("com.bridano.sdkandroid.CAMPAIGN_STATUS"));
    }
}

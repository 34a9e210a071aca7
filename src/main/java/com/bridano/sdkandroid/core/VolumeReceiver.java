/*
 * Turns volume-change broadcasts into mute and unmute tracking events for one campaign by
 * remembering the last volume seen.
 */
package com.bridano.sdkandroid.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class VolumeReceiver extends BroadcastReceiver {

    private final Campaign config;
    private final SdkSettings macroContext;
    /**
     * -1 means no volume has been seen yet, so a first broadcast of 0 counts as a mute and a first
     * nonzero one fires nothing.
     */
    private int lastVolume = -1;

    public VolumeReceiver(final Campaign config, final SdkSettings macroContext) {
        this.config = config;
        this.macroContext = macroContext;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
            final Bundle extras = intent.getExtras();
            final Integer volume = (Integer) extras.get("android.media.EXTRA_VOLUME_STREAM_VALUE");
            if (volume != null) {
                // Only transitions fire events: volumes 5, 0, 0, 3 give a mute at the first 0,
                // nothing at the second 0, and an unmute at 3.
                if (volume == 0 && lastVolume != 0)
                    Tracker.track(BridaNoSdk.getInstance(), config, Campaign.EventType.AdVideoVolumeMute, null, macroContext, "VolumeReceiver");
                else if (volume != 0 && lastVolume == 0)
                    Tracker.track(BridaNoSdk.getInstance(), config, Campaign.EventType.AdVideoVolumeUnmute, null, macroContext, "VolumeReceiver");
                lastVolume = volume;
            }
        } catch (final Exception e) {

        }
    }
}

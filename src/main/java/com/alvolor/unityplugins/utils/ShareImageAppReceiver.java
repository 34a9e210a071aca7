package com.alvolor.unityplugins.utils;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Reached by the share chooser's IntentSender with the app the player chose; keeps that app as
 * the share method reported to Unity.
 */
public class ShareImageAppReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName chosen = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
        if (chosen != null) {
            ShareImageUtils.shareMethod = chosen.getPackageName();
        }
    }
}

/*
 * Forwards each received broadcast, context and intent unchanged, to the listener given at
 * construction.
 */
package com.renriria.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands each broadcast it receives to its listener.
 */
class SDKBroadcastReceiver extends BroadcastReceiver {

    interface BroadcastListener {
        void onReceive(Context context, Intent intent);
    }

    private final BroadcastListener listener;

    SDKBroadcastReceiver(BroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null listener makes the receiver drop every broadcast.
        if (listener != null) {
            listener.onReceive(context, intent);
        }
    }
}

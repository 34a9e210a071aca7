package com.alvolor.unityplugins.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alvolor.unity.CustomUnityPlayerActivity;

/**
 * Receives the broadcast of a tapped notification: queues it for Unity and brings the app up.
 */
public class NotificationClickHandler extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        NotificationManager.onClick(intent);

        Intent activityIntent = new Intent(context, CustomUnityPlayerActivity.class);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(activityIntent);
    }
}

/*
 * Receives Firebase messages and new tokens and passes them to Helpchatter. Each message's data
 * pairs are copied into a Bundle and handed on, with the app icon given for both icon arguments;
 * each new token is logged under the Unity tag and forwarded.
 */
package com.alvolor.helpchatterapp;

import android.os.Bundle;
import android.util.Log;

import com.TryMyGames.DonutsDrift.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.alvolor.helpchatter.Helpchatter;

import java.util.Map;

public class HelpchatterFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.i("Unity","HelpchatterFirebaseMessagingService.onMessageReceived: " + remoteMessage.getData().toString());
        Map<String, String> data = remoteMessage.getData();
        Bundle bundle = new Bundle();
        // Only the data payload is copied, so any notification payload in the message is not
        // passed on.
        for (String key : data.keySet()) {
            String value = data.get(key);
            bundle.putString(key,value);
        }

        Helpchatter.handleFirebaseMessage(getApplicationContext(), bundle, R.mipmap.app_icon, R.mipmap.app_icon);
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Log.i("Unity","HelpchatterFirebaseMessagingService.onNewToken: " + s);
        Helpchatter.unitySetFirebaseToken(s);
    }
}

/*
 * Forwards the Unity player activity's lifecycle events to plug-ins: results go to image sharing
 * and billing, new intents to analytics, and destruction to both billing plug-ins.
 */
package com.alvolor.unity;

import android.content.Intent;

import com.alvolor.hcframework.iap.IapPlugin;
import com.alvolor.unityplugins.analytics.localytics.LocalyticsPlugin;
import com.alvolor.unityplugins.utils.ShareImageUtils;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The app's launcher activity: the Unity player, handing the activity's events on to the plug-ins
 * that need them.
 */
public class CustomUnityPlayerActivity extends UnityPlayerActivity {
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ShareImageUtils.onActivityResult(requestCode, data);
        // Fully qualified because the imported IapPlugin is a different class from this one.
        com.alvolor.unityplugins.iap.IapPlugin.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes later getIntent calls return this newest intent instead of the launch one.
        setIntent(intent);
        LocalyticsPlugin.onNewIntent(this, intent);
    }

    @Override
    protected void onDestroy() {
        // Plug-ins are told before super.onDestroy, while the activity still exists.
        IapPlugin.onActivityDestroy();
        com.alvolor.unityplugins.iap.IapPlugin.onActivityDestroy();
        super.onDestroy();
    }
}

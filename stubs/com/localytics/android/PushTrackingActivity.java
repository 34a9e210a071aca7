/*
 * Stand-in for the Localytics SDK's PushTrackingActivity: the screen a tracked push opens. It
 * records the opened push with Localytics, opens the app's launcher activity and finishes.
 */
package com.localytics.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PushTrackingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Localytics.handlePushNotificationOpened(getIntent());
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            if (getIntent().getExtras() != null) {
                launch.putExtras(getIntent().getExtras());
            }
            startActivity(launch);
        }
        finish();
    }
}

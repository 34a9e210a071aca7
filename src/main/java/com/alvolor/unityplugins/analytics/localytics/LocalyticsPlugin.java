/*
 * Wraps the Localytics SDK in static methods for calls from the app's Unity side. autoIntegrate
 * must run first: it stores the Application as the shared context and sets the initialized flag.
 * Before that, getPushTrackingIntent returns null and setPushRegistraionId and both tagEvent
 * overloads do nothing, while the other methods forward to Localytics without this check. Because
 * isDebuggable returns false, test mode and logging are switched off and redirectLogsToDisk
 * returns at once.
 */
package com.alvolor.unityplugins.analytics.localytics;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.localytics.android.Localytics;
import com.localytics.android.PushTrackingActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalyticsPlugin {
    /**
     * Request code for the storage permission prompt; the answer comes back to the activity's
     * onRequestPermissionsResult under this code.
     */
    public static final int WRITING_EXTERNAL_STORAGE_REQUEST = 957;
    /**
     * Set only by autoIntegrate and used as the context for push tracking intents; null until
     * then.
     */
    private static Context CONTEXT = null;
    private static boolean mIsInitialized = false;

    public static void autoIntegrate(Application application) {
        autoIntegrate(application, isDebuggable(application));
    }

    private static void autoIntegrate(Application application, boolean enableTestAndLogging) {
        CONTEXT = application;
        Localytics.autoIntegrate(application);

        Localytics.setTestModeEnabled(enableTestAndLogging);
        Localytics.setLoggingEnabled(enableTestAndLogging);

        mIsInitialized = true;
    }

    /**
     * Returns null before autoIntegrate. FLAG_UPDATE_CURRENT makes a second call with the same
     * requestCode reuse the pending intent but replace its extras with this bundle.
     */
    public static PendingIntent getPushTrackingIntent(int requestCode, Bundle bundle) {
        if(CONTEXT == null) {
            return null;
        }

        Intent intent = new Intent(CONTEXT, PushTrackingActivity.class);
        if(bundle != null) {
            intent.putExtras(bundle);
        }

        return PendingIntent.getActivity(CONTEXT, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void handleFirebaseMessage(Map<String, String> data) {
        Localytics.handleFirebaseMessage(data);
    }

    public static void handlePushNotificationOpened(Intent intent) {
        if(intent == null) {
            return;
        }

        Localytics.handlePushNotificationOpened(intent);
    }

    private static boolean isDebuggable(Context context) {
        return false;
    }

    /**
     * The open is reported through handlePushNotificationOpened, which ignores a null intent,
     * before the intent is forwarded to Localytics.onNewIntent.
     */
    public static void onNewIntent(Activity activity, Intent intent) {
        LocalyticsPlugin.handlePushNotificationOpened(intent);
        Localytics.onNewIntent(activity, intent);
    }

    public static void redirectLogsToDisk(Activity activity) {
        if(!isDebuggable(activity)) {
            return;
        }

        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // If a rationale should be shown, no request is made and nothing happens; logs are
            // only redirected on a later call, once the permission has been granted.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        WRITING_EXTERNAL_STORAGE_REQUEST);
            }
        } else {
            Localytics.redirectLogsToDisk(true, activity);
        }
    }

    public static void setCustomDimension(int index, String value) {
        Localytics.setCustomDimension(index, value);
    }

    public static void setPushRegistraionId(String registrationId) {
        if(!mIsInitialized) {
            return;
        }

        // A null id lets Localytics register for push itself instead of taking a given id.
        if(registrationId == null) {
            Localytics.registerPush();
            return;
        }

        Localytics.setPushRegistrationId(registrationId);
    }

    public static void tagEvent(String event) {
        if(!mIsInitialized) {
            return;
        }

        Localytics.tagEvent(event);
    }

    public static void tagEvent(String event, String attributes) {
        if(!mIsInitialized) {
            return;
        }

        Map<String, String> attributesMap = new HashMap<>();
        // Each value is read with getString, so {"level":3} becomes level="3". If parsing fails,
        // the trace is printed and the event is still tagged with the pairs read so far, possibly
        // none.
        try {
            JSONObject jsonObject = new JSONObject(attributes);
            Iterator<String> iterator = jsonObject.keys();
            while(iterator.hasNext()) {
                String key = iterator.next();
                String val = jsonObject.getString(key);
                attributesMap.put(key, val);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Localytics.tagEvent(event, attributesMap);
    }


    public static void tagPushReceivedEvent(Bundle bundle){
        Localytics.tagPushReceivedEvent(bundle);
    }
}

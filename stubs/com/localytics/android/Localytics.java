/*
 * Stand-in for the Localytics analytics SDK (com.localytics.android), which no registry here
 * serves. It holds only the members LocalyticsPlugin calls, written from those calls: it keeps
 * what the app tags (events with their attributes, custom dimensions, the push registration id,
 * received and opened pushes) in public lists and fields where they can be read, and logs each.
 * Nothing is sent anywhere.
 */
package com.localytics.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Localytics {
    private static final String TAG = "Localytics";

    /** A tagged event with its attributes (empty when tagged without). */
    public static class Event {
        public final String name;
        public final Map<String, String> attributes;

        Event(String name, Map<String, String> attributes) {
            this.name = name;
            this.attributes = attributes;
        }
    }

    public static Application application;
    public static boolean testModeEnabled;
    public static boolean loggingEnabled;
    public static boolean logsToDisk;
    public static boolean pushRegistrationRequested;
    public static String pushRegistrationId;
    public static final List<Event> events = new ArrayList<>();
    public static final Map<Integer, String> customDimensions = new HashMap<>();
    public static final List<Map<String, String>> firebaseMessages = new ArrayList<>();
    public static final List<Bundle> receivedPushes = new ArrayList<>();
    public static final List<Intent> openedPushes = new ArrayList<>();

    public static void autoIntegrate(Application app) {
        application = app;
        Log.i(TAG, "autoIntegrate " + app.getPackageName());
    }

    public static void setTestModeEnabled(boolean enabled) {
        testModeEnabled = enabled;
    }

    public static void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    public static void redirectLogsToDisk(boolean enabled, Context context) {
        logsToDisk = enabled;
        Log.i(TAG, "redirectLogsToDisk " + enabled);
    }

    public static void tagEvent(String event) {
        tagEvent(event, new HashMap<>());
    }

    public static void tagEvent(String event, Map<String, String> attributes) {
        events.add(new Event(event, attributes));
        Log.i(TAG, "tagEvent " + event + " " + attributes);
    }

    public static void setCustomDimension(int index, String value) {
        customDimensions.put(index, value);
        Log.i(TAG, "setCustomDimension " + index + "=" + value);
    }

    public static void registerPush() {
        pushRegistrationRequested = true;
        Log.i(TAG, "registerPush");
    }

    public static void setPushRegistrationId(String registrationId) {
        pushRegistrationId = registrationId;
        Log.i(TAG, "setPushRegistrationId " + registrationId);
    }

    public static void handleFirebaseMessage(Map<String, String> data) {
        firebaseMessages.add(data);
        Log.i(TAG, "handleFirebaseMessage " + data);
    }

    public static void tagPushReceivedEvent(Bundle bundle) {
        receivedPushes.add(bundle);
        Log.i(TAG, "tagPushReceivedEvent " + bundle);
    }

    public static void handlePushNotificationOpened(Intent intent) {
        openedPushes.add(intent);
        Log.i(TAG, "handlePushNotificationOpened " + intent);
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        Log.i(TAG, "onNewIntent " + intent);
    }
}

package com.bridano.sdkandroid.core;

import android.content.Context;
import android.content.SharedPreferences;

/*
    This singleton class is used to manage the preferences of the SDK named com.bridano.sdkandroid
 */

public class SdkPreferences {

    private static final String PREFS_NAME = "com.bridano.sdkandroid";
    private static final String SDK_VERSION_KEY = "com.bridano.sdkandroid.sdkversion";
    private static final String FIRST_LAUNCH_KEY = "com.bridano.sdkandroid.firstlaunch";
    private final SharedPreferences prefs;
    private static Context appContext;
    private static SdkPreferences instance;

    private SdkPreferences() {
        prefs =  (appContext == null) ? null : appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Only the first call stores its context; later contexts are ignored. If that first context is
     * null, prefs stays null for good and every method below does nothing or returns false.
     */
    public static synchronized SdkPreferences getInstance(Context context) {
        if (instance == null) {

            appContext = context;
            instance = new SdkPreferences();

        }
        return instance;
    }

    /**
     * Store the new sdk version number if it differs from the stored version number
     * @param newVersion    The version number of the release
     * @return              True if the number has been updated
     */
    public boolean updateSdkVersion(String newVersion) {

        boolean result = false;

        // "NONE" is the default, so the first call with any other version stores it and returns
        // true.
        if (prefs != null && prefs.getString(SDK_VERSION_KEY, "NONE").compareTo(newVersion) != 0) {
            // Retrieve the preferences editor
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(SDK_VERSION_KEY, newVersion);
            // apply updates the in-memory values at once and writes to disk in the background.
            editor.apply();
            result =  true;
        }

        return result;
    }

    /**
     * Store that the first launch is done as well as the release number
     * @param version   The version number of the release
     */
    public void setFirstLaunchDone(String version) {

        if (prefs != null) {

            // Retrieve the preferences editor
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(FIRST_LAUNCH_KEY, true);
            editor.putString(SDK_VERSION_KEY, version);
            editor.apply();
        }
    }

    /**
     * Return true if the first launch has already been stored as done
     * @return  boolean The stored first launch flag, false if none is stored
     */
    public boolean isFirstLaunch() {

        // True only once setFirstLaunchDone has run with prefs available.
        return  prefs != null && prefs.getBoolean(FIRST_LAUNCH_KEY, false);
    }
}

/*
 * Base Fragment for SDK screens that holds the SDK settings and the campaign being shown. It also
 * defines the string keys for settings, campaign and animation values. refresh() does nothing
 * unless a subclass overrides it.
 */
package com.bridano.sdkandroid.core;

import android.app.Fragment;

public class SdkFragment extends Fragment {
    // =========================================================================
    // CONSTANTS
    // =========================================================================
    public static final String KEY_SETTINGS = "settings";
    public static final String KEY_CAMPAIGN = "campaign";
    public static final String KEY_ANIMATION = "animation";

    // =========================================================================
    // VARIABLES
    // =========================================================================
    protected SdkSettings sdkConfig;
    /**
     * Public, so code outside the subclass can assign the campaign directly.
     */
    public Campaign campaign;

    // =========================================================================
    // PUBLIC METHODS
    // =========================================================================
    public void refresh() {
        // Overridden when needed.
    }

}

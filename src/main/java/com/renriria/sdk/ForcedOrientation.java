package com.renriria.sdk;

import android.content.pm.ActivityInfo;

/**
 * The orientation a creative may force, by its MRAID name, with the ActivityInfo value it asks for.
 */
enum ForcedOrientation {
    NONE("none", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED),
    PORTRAIT("portrait", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT),
    LANDSCAPE("landscape", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

    private final String name;
    private final int value;

    ForcedOrientation(String name, int value) {
        this.name = name;
        this.value = value;
    }

    String getName() {
        return name;
    }

    int getValue() {
        return value;
    }

    /** The orientation of that MRAID name, in any case; NONE for null or an unknown name. */
    static ForcedOrientation fromValue(String name) {
        for (ForcedOrientation orientation : values()) {
            if (orientation.name.equalsIgnoreCase(name)) {
                return orientation;
            }
        }
        return NONE;
    }
}

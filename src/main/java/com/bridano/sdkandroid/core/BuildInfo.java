/*
 * Holds fixed constants describing this build as a release production build; SdkSettings uses
 * versionName as its default latest-SDK version.
 */
package com.bridano.sdkandroid.core;

public final class BuildInfo {
    public static final boolean debug = false;
    public static final String buildType = "release";
    public static final String flavor = "production";
    public static final int versionCode = 20;
    public static final String versionName = "1.3.8";
    public static final String packageName = "com.bridano.sdkandroid.core";
    public static final boolean testMode = false;
}

/*
 * Switches an activity's requested orientation while an ad is shown, then puts it back.
 * setOrientation first asks isOrientationSupported whether the activity's manifest entry allows
 * the request, then stores the allow flag and the forced value. applyOrientation then chooses one
 * of three outcomes: a forced orientation, free sensor rotation, or a lock on the orientation
 * currently shown. forceOrientation saves the activity's own requested orientation the first time
 * it changes it, and resetOrientation restores that saved value and clears it. The activity is
 * held weakly, so each step checks it is still alive and returns false if it is not.
 */
package com.renriria.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.view.Display;
import android.view.Surface;

import java.lang.ref.WeakReference;

/**
 *
 * Class that manages orientation requests for an activity.
 * It manages orientation lock and triggers the request to force device orientation.
 * This class also saves the orientation the activity requested before the ad, which it restores on reset.
 *
 */

class AdOrientationController {

    /**
     * Requested orientation saved before the first forced change. Null means nothing is saved, so
     * resetOrientation has nothing to restore.
     */
    private Integer originalOrientation = null;
    private boolean allowOrientation = true;
    private ForcedOrientation forcedOrientation = ForcedOrientation.NONE;
    private boolean skipManifestCheck = false;

    @NonNull
    private final WeakReference<Activity> activityRef;

    /**
     * The flag is stored as skipManifestCheck. Passing true makes isOrientationSupported accept
     * any forced orientation without reading the manifest.
     */
    AdOrientationController(Activity activity, boolean checkManifest) {
        this.activityRef = new WeakReference<>(activity);
        this.skipManifestCheck = checkManifest;
    }

    /**
     * Combines the display rotation with the configuration's portrait or landscape value through
     * computeScreenOrientation, giving a lockable ActivityInfo constant for what the screen shows
     * now.
     */
    public static int getCurrentOrientation(@NonNull Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        int orientation = activity.getResources().getConfiguration().orientation;
        return computeScreenOrientation(rotation, orientation);
    }

    /**
     * Returns true only when the request passes the manifest check and applyOrientation succeeds.
     * A refused request leaves the previously stored flags and the activity unchanged.
     */
    boolean setOrientation(boolean allowOrientation, ForcedOrientation forcedOrientation) {
        // A null request is treated as NONE, which always passes the manifest check. Orientation
        // is then governed by allowOrientation alone.
        if (forcedOrientation == null) {
            forcedOrientation = ForcedOrientation.NONE;
        }
        AdZoneLogger.sharedLogger().debug("AdOrientationController", "Attempt to set Orientation with allowOrientation= " + allowOrientation + " and forcedOrientation= " + forcedOrientation.getName());

        boolean result = false;
        if (isOrientationSupported(forcedOrientation)) {
            this.allowOrientation = allowOrientation;
            this.forcedOrientation = forcedOrientation;
            result = applyOrientation();
        } else {
            AdZoneLogger.sharedLogger().error("AdOrientationController", "Unable to set orientation as requested from Ad creative, check manifest (configChange and setSize)");
        }
        return result;
    }

    /**
     * Restores only what forceOrientation saved, then clears it, so a second call returns false
     * without touching the activity. The sensor branch of applyOrientation saves nothing, so if
     * only that branch has run, there is nothing to undo.
     */
    boolean resetOrientation() {
        boolean result = false;
        try {
            Activity activity = activityRef.get();
            if (activity != null && originalOrientation != null) {
                activity.setRequestedOrientation(originalOrientation.intValue());
                originalOrientation = null;
                result = true;
            }
        } catch (Exception e) {
            AdZoneLogger.sharedLogger().error("AdOrientationController", "Unable to reset original orientation, " + e.getMessage());
        }
        return result;
    }

    private boolean applyOrientation() {

        boolean result = true;

        Activity activity = activityRef.get();
        if (activity == null) {
            AdZoneLogger.sharedLogger().debug("AdOrientationController", "Cannot apply Orientation on destroyed activity ");
            return false;
        }

        if (forcedOrientation != null && forcedOrientation.getValue() != ForcedOrientation.NONE.getValue()) {
            //Any forcedOrientation setting overrides allowOrientation setting
            result = forceOrientation(forcedOrientation.getValue());
        } else if (allowOrientation) {
            // Sensor rotation is requested directly, without saving the original orientation
            // first.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            // Portrait is the fallback if reading the current rotation throws. Otherwise the
            // current orientation is locked; for example, a landscape configuration at
            // ROTATION_270 becomes reverse landscape.
            int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            try {
                screenOrientation = getCurrentOrientation(activity);
            } catch (Exception e) {
                AdZoneLogger.sharedLogger().error("AdOrientationController", "Failed to get current Orientation " + e.getMessage());
            }
            result = forceOrientation(screenOrientation);
        }

        return result;
    }

    /**
     * The value goes straight to setRequestedOrientation, so callers pass an ActivityInfo screen
     * orientation constant. Only the first call after a reset records the original, so a series of
     * forced changes still restores to the orientation that was set before the ad.
     */
    private boolean forceOrientation(int orientation) {
        Activity activity = activityRef.get();
        if (activity == null) {
            return false;
        }
        boolean result = false;
        AdZoneLogger.sharedLogger().debug("AdOrientationController", "Attempt to force Orientation " + orientation);
        try {
            if (originalOrientation == null) {
                originalOrientation = activity.getRequestedOrientation();
            }
            activity.setRequestedOrientation(orientation);
            result = true;
        } catch (Exception e) {
            AdZoneLogger.sharedLogger().error("AdOrientationController", "Unable to force orientation as requested from Ad creative ");
        }
        return result;
    }

    /**
     * Requests that are null or NONE, or made with the manifest check skipped, pass at once.
     * Otherwise the activity's manifest entry decides. A fixed screenOrientation supports only an
     * identical forced value. An unspecified one requires configChanges to carry both the
     * CONFIG_SCREEN_SIZE and CONFIG_ORIENTATION flags, as tested by FMSDKUtils.bitMaskHasFlag. A
     * destroyed activity or a missing component entry yields false.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    boolean isOrientationSupported(ForcedOrientation forcedOrientation) {
        //see if pub has added configChanges attribute
        if (forcedOrientation == null || forcedOrientation.getValue() == ForcedOrientation.NONE.getValue() || skipManifestCheck) {
            return true;
        }
        try {
            Activity activity = activityRef.get();
            if (activity == null) return false;
            ActivityInfo info = activity.getPackageManager().getActivityInfo(new ComponentName(activity, activity.getClass()), 0);
            int activityOrientation = info.screenOrientation;
            if (activityOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                return activityOrientation == forcedOrientation.getValue();
            } else if (FMSDKUtils.bitMaskHasFlag(info.configChanges, ActivityInfo.CONFIG_SCREEN_SIZE) &&
                    FMSDKUtils.bitMaskHasFlag(info.configChanges, ActivityInfo.CONFIG_ORIENTATION)) {
                return true;
            }

            return false;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Translate a screen orientation (i.e. portrait or landscape) to a specific device screen
     * orientation for locking into that orientation.
     *
     * @param deviceRotation     Display rotation
     * @param associatedRotation 1 if portrait, 2 if landscape
     * @return an ActivityInfo screen orientation
     */

    static int computeScreenOrientation(int deviceRotation, int associatedRotation) {
        int result;
        // In a portrait configuration, ROTATION_90 and ROTATION_180 give reverse portrait, while
        // ROTATION_0 and ROTATION_270 give portrait. In landscape, ROTATION_180 and ROTATION_270
        // give reverse landscape, while ROTATION_0 and ROTATION_90 give landscape.
        if (associatedRotation == Configuration.ORIENTATION_PORTRAIT) {
            switch (deviceRotation) {
                case Surface.ROTATION_90:
                case Surface.ROTATION_180:
                    result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        } else if (associatedRotation == Configuration.ORIENTATION_LANDSCAPE) {
            switch (deviceRotation) {
                case Surface.ROTATION_180:
                case Surface.ROTATION_270:
                    result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        } else {
            // Any other configuration value, such as an undefined orientation, locks to portrait.
            AdZoneLogger.sharedLogger().debug("AdOrientationController", "Failed to get screen orientation, applying default orientation : portrait.");
            result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        return result;
    }

    /**
     * The saved orientation from before the ad, or null when nothing is waiting to be restored.
     */
    Integer getOriginalOrientation() {
        return this.originalOrientation;
    }
}

/*
 * Exercises ShareImageUtils inside a launched CustomUnityPlayerActivity. It covers sharing a
 * screenshot through the system chooser, the path helpers for the cache and external directories,
 * and the filtering of activity results. The share test follows the full round trip: the chooser
 * intent, then the broadcast naming the chosen app, then the activity result. That result produces
 * the completion message sent to UnityPlayer.
 */
package com.alvolor.unityplugins.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.alvolor.unity.CustomUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareImageUtilsTest {
    private CustomUnityPlayerActivity activity;

    @Before
    public void launch() {
        // Messages are cleared before the activity is built, so each test starts from an empty
        // UnityPlayer log.
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup().get();
    }

    @Test
    public void shareSendsImageThroughChooserAndReportsChosenApp() throws Exception {
        File image = new File(ShareImageUtils.getInternalScreenshotDirectoryPath(), "shot.png");
        // An empty file is enough, because only its name appears in the shared content URI.
        new FileOutputStream(image).close();

        ShareImageUtils.share(activity, "Beat my drift!", image.getPath());

        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Beat my drift!", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file in the cache images directory is shared through the app's provider under its
        // images path rather than as a file URI.
        assertEquals("content://com.TryMyGames.DonutsDrift.provider/images/shot.png", uri.toString());

        // The chooser tells the app which app the player chose, then returns its result.
        PendingIntent chosen = PendingIntent.getBroadcast(activity, 0,
                new Intent(activity, ShareImageAppReceiver.class), PendingIntent.FLAG_NO_CREATE);
        // The chooser fills EXTRA_CHOSEN_COMPONENT into this pending intent, which Android allows
        // only when it is mutable.
        assertTrue((shadowOf(chosen).getFlags() & PendingIntent.FLAG_MUTABLE) != 0);
        chosen.send(activity, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                new ComponentName("com.example.messenger", "com.example.messenger.Share")));
        shadowOf(Looper.getMainLooper()).idle();
        // The result comes after the broadcast, so the chosen package is already recorded when the
        // completion message is built.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);

        assertEquals("ShareUI.OnShareComplete({\"Method\":\"com.example.messenger\",\"Completed\":true})",
                UnityPlayer.messages.get(0));
        // shareMethod is reset once reported, so a later share does not reuse the previous app's
        // name.
        assertEquals("", ShareImageUtils.shareMethod);
    }

    @Test
    public void pathHelpersAnswerForThisAppsOwnDirectories() {
        String internal = ShareImageUtils.getInternalScreenshotDirectoryPath();
        assertEquals(new File(activity.getCacheDir(), "images").getPath(), internal);
        assertTrue(new File(internal).isDirectory());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(ShareImageUtils.isExternalStorageWritable());
        assertEquals(activity.getExternalFilesDir(null).getAbsolutePath(), ShareImageUtils.getExternalFilesPath());

        // With storage unmounted, the external path helper returns null instead of a directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(ShareImageUtils.isExternalStorageWritable());
        assertNull(ShareImageUtils.getExternalFilesPath());
    }

    @Test
    public void otherActivityResultsAreNotReported() {
        // A result under request code 1 with no data is ignored and reports nothing.
        ShareImageUtils.onActivityResult(1, null);
        assertTrue(UnityPlayer.messages.isEmpty());
    }
}

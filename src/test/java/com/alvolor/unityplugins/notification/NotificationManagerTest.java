/*
 * Tests how tapped push notifications reach the game under Robolectric. A notification is shown
 * through NotificationManager.show and its content intent is fired. The resulting UnityPlayer
 * message is then checked against the enabled and paused state. Before each test, a
 * reflection-based reset clears NotificationManager's static flags, its queue of click intents and
 * the recorded UnityPlayer messages, so the order in which tests run cannot leak state. The three
 * tests differ only in when EnableSystem, OnApplicationPause and OnApplicationResume are called
 * relative to the tap.
 */
package com.alvolor.unityplugins.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.alvolor.unity.CustomUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationManagerTest {
    /**
     * Expected message for the push built in showAndTap: the id extra 5 becomes ID, and the type
     * and value extras are nested as a JSON string inside CustomData, which is why the quotes are
     * escaped twice.
     */
    private static final String RECEIVED =
            "NotificationController.OnNotificationReceived({\"ID\":5,\"CustomData\":\"{\\\"Type\\\":\\\"gift\\\",\\\"Value\\\":\\\"10\\\"}\"})";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void resetStaticState() throws Exception {
        // Both flags are static, so a test that enabled or paused the system would otherwise
        // change the next test's outcome.
        for (String name : new String[] {"enabled", "paused"}) {
            Field field = NotificationManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setBoolean(null, false);
        }
        // Entries left in this static queue by an earlier test would add extra messages when a
        // later test enables the system.
        Field queue = NotificationManager.class.getDeclaredField("localNotificationIntents");
        queue.setAccessible(true);
        ((ArrayList<?>) queue.get(null)).clear();
        UnityPlayer.messages.clear();
    }

    /** Shows a push notification and taps it; the tap's broadcast reaches NotificationClickHandler. */
    private void showAndTap() throws Exception {
        Intent push = new Intent().putExtra("id", 5).putExtra("title", "Gift").putExtra("message", "A gift waits")
                .putExtra("type", "gift").putExtra("value", "10");
        NotificationManager.show(app, push, 1, null);
        android.app.NotificationManager system =
                (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is found under 5, the push's id extra, and not under the 1 passed to
        // show.
        Notification notification = shadowOf(system).getNotification(5);
        assertEquals("Gift", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        notification.contentIntent.send();
        // Sending the pending intent only queues the broadcast; idling the main looper runs the
        // receiver before the test inspects its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tappedPushReachesUnityOnceEnabledAndBringsTheGameUp() throws Exception {
        showAndTap();
        assertEquals(CustomUnityPlayerActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The tap alone opens the game activity but sends nothing, because the system has not been
        // enabled yet.
        assertTrue(UnityPlayer.messages.isEmpty());

        // Enabling delivers the one queued click as exactly one message.
        NotificationManager.EnableSystem();
        assertEquals(1, UnityPlayer.messages.size());
        assertEquals(RECEIVED, UnityPlayer.messages.get(0));
    }

    @Test
    public void clicksWhilePausedWaitForResume() throws Exception {
        NotificationManager.EnableSystem();
        NotificationManager.OnApplicationPause();
        showAndTap();
        assertTrue(UnityPlayer.messages.isEmpty());

        NotificationManager.OnApplicationResume();
        assertEquals(RECEIVED, UnityPlayer.messages.get(0));
        // A second resume with nothing queued adds no message, so delivered clicks are not kept in
        // the queue.
        NotificationManager.OnApplicationResume();
        assertEquals(1, UnityPlayer.messages.size());
    }

    @Test
    public void resumeBeforeEnableKeepsClicksQueued() throws Exception {
        showAndTap();
        // Resume does not deliver queued clicks while the system is still disabled.
        NotificationManager.OnApplicationResume();
        assertTrue(UnityPlayer.messages.isEmpty());
    }
}

/*
 * Checks that broadcasting a title, content, small-icon name and request code to
 * LocalNotificationReceiver posts a notification under the request code as its id. The
 * notification must carry the receiver's channel, the given texts and the drawable named by the
 * icon, and a tap must start CustomUnityPlayerActivity. The broadcast helper sends the intent,
 * drains the main looper so the receiver runs, then reads the notification back from the shadowed
 * system manager.
 */
package com.alvolor.localnotificationplugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;


import com.TryMyGames.DonutsDrift.R;
import com.alvolor.unity.CustomUnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Notification broadcast(String iconSmall, int requestCode) {
        app.sendBroadcast(new Intent(app, LocalNotificationReceiver.class)
                .putExtra("title", "Donuts are ready")
                .putExtra("content", "Come back and drift")
                .putExtra("iconSmall", iconSmall)
                .putExtra("requestCode", requestCode));
        // Robolectric queues the broadcast on the main looper, so without idling the receiver has
        // not run and getNotification finds nothing.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(requestCode);
    }

    @Test
    public void broadcastPostsNotificationWhoseTapOpensTheGame() throws Exception {
        Notification notification = broadcast("icon", 7);

        assertEquals(LocalNotificationReceiver.NOTIFICATION_CHANNEL_ID, notification.getChannelId());
        assertEquals("Donuts are ready", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back and drift", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());

        notification.contentIntent.send();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CustomUnityPlayerActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void unknownIconNameIsPassedOnAsZero() {
        // A name with no matching drawable still posts the notification, with icon 0.
        assertEquals(0, broadcast("no_such_icon", 3).icon);
    }
}

package com.alvolor.localnotificationplugin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.TryMyGames.DonutsDrift.R;
import com.alvolor.unity.CustomUnityPlayerActivity;

/**
 * Posts a notification from a broadcast carrying the title, content, iconSmall and requestCode
 * extras.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {
    public static final String NOTIFICATION_CHANNEL_ID = "donutsdriftnotificationchannel";
    public static final CharSequence CHANNEL_NAME = "Donuts Drift";

    public static void buildNotification(Context context,
                                         String title,
                                         String content,
                                         PendingIntent pendingIntent,
                                         int requestCode,
                                         int smallIconId) {
        // Below Lollipop the caller's icon is ignored and the app icon is used instead.
        boolean isOverAndroid5 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        if( ! isOverAndroid5) {
            smallIconId = R.mipmap.app_icon;
        }

        // The P and O branches build the same notification; the channel ID given to the builder
        // must match the channel that setNotificationChannel creates.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Notification notification = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(title)
                    .setSmallIcon(smallIconId)
                    .setContentText(content)
                    .setStyle(new Notification.BigTextStyle().bigText(content))
                    // Set the intent that will fire when the user taps the notification.
                    // Auto cancel will automatically dismiss the notification when the user
                    // touches it after it has opened.
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .build();

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // On API 26+ the channel must exist before notify, or the notification is not shown;
            // creating it again with the same ID is harmless.
            setNotificationChannel(notificationManager);
            // requestCode doubles as the notification ID, so a second notification with the same
            // code replaces one still on screen.
            notificationManager.notify(requestCode, notification);
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(title)
                    .setSmallIcon(smallIconId)
                    .setContentText(content)
                    .setStyle(new Notification.BigTextStyle().bigText(content))
                    // Set the intent that will fire when the user taps the notification.
                    // Auto cancel will automatically dismiss the notification when the user
                    // touches it after it has opened.
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .build();

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            setNotificationChannel(notificationManager);
            notificationManager.notify(requestCode, notification);
        } else {
            // This is the only branch that sets a default sound; it builds without a channel.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(smallIconId)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                    // Set the intent that will fire when the user taps the notification.
                    // Auto cancel will automatically dismiss the notification when the user
                    // touches it after it has opened.
                    .setContentIntent(pendingIntent)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setAutoCancel(true);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            setNotificationChannel(notificationManager);
            notificationManager.notify(requestCode, builder.build());
        }
    }

    /**
     * Does nothing below Oreo, so calling it on every path is harmless.
     */
    private static void setNotificationChannel(NotificationManager notificationManager) {
        // Notification channels exist on Oreo and higher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Create the channel from the channel ID, channel name and importance.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            notificationManager.createNotificationChannel(channel);
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String title = intent.getStringExtra("title");
        String content = intent.getStringExtra("content");
        String iconSmall = intent.getStringExtra("iconSmall");
        // A missing requestCode becomes 0, so all such broadcasts share one notification slot and
        // one PendingIntent.
        int requestCode = intent.getIntExtra("requestCode",0);

        // Looks the name up among this package's drawables; an unknown name yields 0, which is
        // passed on as the icon ID.
        int iconSmallId = context.getResources().getIdentifier(iconSmall, "drawable", context.getPackageName());

        Intent mainIntent = new Intent(context, CustomUnityPlayerActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);    // If the app is already open and in the background, bring it back
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with this requestCode, so only the
        // newest one for that code stays valid.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, mainIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        buildNotification(context, title, content, pendingIntent, requestCode, iconSmallId);
    }
}

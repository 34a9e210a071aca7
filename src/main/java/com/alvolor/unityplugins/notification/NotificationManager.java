/*
 * Posts Android notifications built from incoming intents and holds the intents of clicked
 * notifications until Unity can take them. show builds a notification whose tap target is a
 * broadcast to NotificationClickHandler carrying the incoming intent's extras, while onClick only
 * appends an intent to a shared static queue. EnableSystem flushes that queue, and so does
 * OnApplicationResume once the system has been enabled. Each flushed intent becomes a JSON string
 * holding ID and CustomData, which is sent to NotificationController's OnNotificationReceived
 * through UnitySendMessage.
 */
package com.alvolor.unityplugins.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.TryMyGames.DonutsDrift.R;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationManager
{
    // ---------------------------------------------------------------------------------------------
    // Members
    // ---------------------------------------------------------------------------------------------

    final private static String NOTIFICATION_CHANNEL_ID = "com.alvolor.unity.notification";
    final private static String NOTIFICATION_CHANNEL_NAME = "Notification";

    /**
     * Clicked-notification intents in click order; onClick fills it and
     * SendPendingLocalNotificationIntents is the only place that empties it.
     */
    private static ArrayList<Intent> localNotificationIntents = new ArrayList<Intent>();

    private static boolean paused = false;

    /**
     * Only EnableSystem sets this and nothing here resets it, so once it is set every later resume
     * flushes the queue.
     */
    private static boolean enabled = false;

    // ---------------------------------------------------------------------------------------------
    // Enabling/Disabling Controls
    // ---------------------------------------------------------------------------------------------

    public static void EnableSystem()
    {
        enabled = true;
        // Flushing here delivers clicks that arrived before Unity enabled the system.
        SendPendingLocalNotificationIntents();
    }

    // ---------------------------------------------------------------------------------------------
    // Application Pause/Resume
    // ---------------------------------------------------------------------------------------------

    public static void OnApplicationPause()
    {
        paused = true;
    }


    public static void OnApplicationResume()
    {
        paused = false;
        // Before EnableSystem has run, a resume leaves clicks queued.
        if ( enabled )
        {
            SendPendingLocalNotificationIntents();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Notification Intent Handling
    // ---------------------------------------------------------------------------------------------

    private static void SendPendingLocalNotificationIntents()
    {
        // The list is cleared after the loop instead of removing inside it, because removing
        // during a for-each would throw ConcurrentModificationException.
        for (Intent intent : localNotificationIntents)
        {
            SendUnityNotificationMessage(intent);
        }
        // clear the list
        localNotificationIntents.clear();
    }

    private static void SendUnityNotificationMessage(Intent intent)
    {
        // get message payload
        String jsonString = createJSONStringFromIntent(intent);

        // forward the notification data to the Unity NotificationController
        UnityPlayer.UnitySendMessage("NotificationController","OnNotificationReceived", jsonString);
    }

    private static JSONObject createJSONObjectFromIntent(Intent intent)
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            // A missing id becomes 0.
            int id = intent.getIntExtra("id", 0);
            jsonObject.put("ID", id);

            JSONObject customData = new JSONObject();
            String type = intent.getStringExtra("type");
            String value = intent.getStringExtra("value");

            // Both extras are required; if either is absent, CustomData stays an empty object. For
            // example, id 7, type "reward" and value "50" give
            // {"ID":7,"CustomData":"{\"Type\":\"reward\",\"Value\":\"50\"}"}.
            if (type != null && value != null)
            {
                customData.put("Type", type);
                customData.put("Value", value);
            }

            // CustomData is stored as a string, not a nested object, so the receiver has to parse
            // it a second time.
            jsonObject.put("CustomData", customData.toString());
        }
        catch (JSONException e)
        {
            // On a JSONException the partly filled object is still returned.
            e.printStackTrace();
        }

        return jsonObject;
    }

    private static String createJSONStringFromIntent(Intent intent)
    {
        JSONObject jsonObject = createJSONObjectFromIntent(intent);

        if(jsonObject == null)
            return "{}";

        return jsonObject.toString();
    }

    public static void onClick( Intent intent )
    {
        // The intent is queued even if the system is already enabled, so delivery waits for the
        // next EnableSystem or resume.
        localNotificationIntents.add(intent);

        //Clicked notifications pile up until the system is enabled or the app resumes.
        //Then they are sent to the NotificationController
    }

    /**
     * counter is the PendingIntent request code: different counters give separate PendingIntents,
     * while a repeated counter updates the earlier one's extras because of FLAG_UPDATE_CURRENT.
     */
    public static void show( Context context, Intent pushNotificationIntent, int counter, Bitmap loadedBitmap )
    {
        android.app.NotificationManager notificationManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if ( notificationManager == null )
        {
            return;
        }

        // Posting again with the same id, including the default 0, replaces the notification
        // already shown.
        int notificationId = pushNotificationIntent.getIntExtra( "id", 0 );
        String title = pushNotificationIntent.getStringExtra( "title" );
        String message = pushNotificationIntent.getStringExtra( "message" );

        Intent intent = new Intent(context, NotificationClickHandler.class);
        intent.putExtra("request_code", counter);

        // filling in intent with the extras specific to the current notification
        intent.setAction("notification_title_" + title);
        if( pushNotificationIntent.getExtras() != null)
        {
            // Copies every incoming extra, such as id, title and message, onto the click
            // broadcast.
            intent.putExtras(pushNotificationIntent.getExtras());
        }
        PendingIntent pending = PendingIntent.getBroadcast( context, counter, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );

        int iconId = R.drawable.icon;
        final boolean isLollipopOrNewer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP; // Build.VERSION_CODES.LOLLIPOP corresponds to API 21.
        // Below API 21 the mipmap app icon is used in place of the drawable icon.
        if ( isLollipopOrNewer == false )
        {
            iconId = R.mipmap.app_icon;
        }

        // Above API 23 the framework builder is used; older versions use NotificationCompat.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
        {
            // This path covers API 24 and above, and only 26 and above also gets a channel below.
            Notification.Builder builder = new Notification.Builder(context)
                    .setSmallIcon(iconId)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setContentIntent(pending)
                    .setAutoCancel(true);

            // From API 26 a notification needs a channel; calling createNotificationChannel on
            // every show does not duplicate an existing channel id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, android.app.NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(notificationChannel);
                builder.setChannelId(NOTIFICATION_CHANNEL_ID);
            }

            notificationManager.notify(notificationId, builder.build());
        }
        else
        {
            // Runs on API 23 and below, where channels do not exist.
            Notification notification = new NotificationCompat.Builder(context)
                    .setSmallIcon(iconId)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setContentIntent(pending)
                    .setAutoCancel(true)
                    .build();

            notificationManager.notify(notificationId, notification);
        }
    }

}

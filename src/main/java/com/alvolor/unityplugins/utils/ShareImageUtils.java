package com.alvolor.unityplugins.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;

import org.json.JSONObject;

/**
 * Share helpers for Unity: storage paths for screenshots, and a system chooser whose result is
 * reported back to ShareUI.
 */
public class ShareImageUtils {

    private static final int SHARE_REQUEST_CODE = 783;
    public static String shareMethod = "";

	//Returns the app's external files directory path, or null if external storage is not writable
	public static String getExternalFilesPath()
	{
		if (isExternalStorageWritable())
		{
			Context context = UnityPlayer.currentActivity.getApplicationContext();

			File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(context, null);
			String externalStorage = "";

			// Returns external(non-primary) storage path if exists
			if (externalFilesDirs.length > 1) {
				// getExternalFilesDirs may hold null entries for volumes that are not mounted.
				// Index 1 is the first secondary volume.
				if(externalFilesDirs[1] == null){
				    //Secondary storage is not available, fall back to primary storage
					externalStorage = context.getExternalFilesDir(null).getAbsolutePath();
				}else{
					//External storage detected
					externalStorage = externalFilesDirs[1].getAbsolutePath();
				}

				return externalStorage;
			}
			// Returns primary(internal) storage path if external storage unavailable
			else {
				externalStorage = context.getExternalFilesDir(null).getAbsolutePath();
				return externalStorage;
			}
		}

		// Returns null when external storage is not mounted, and callers must handle that.
		return null;
	}
	
	public static String getInternalScreenshotDirectoryPath()
	{
		String path = UnityPlayer.currentActivity.getApplicationContext().getCacheDir().toString() + File.separator + "images";
	    File f = new File(path);
	    if (!f.exists())
	        f.mkdirs();

	    return path;
	}

    public static boolean isExternalStorageWritable()
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			return true;
		}

		return false;
	}

	public static void onActivityResult(int requestCode, Intent intent)
    {
        switch (requestCode)
        {
            case SHARE_REQUEST_CODE:

                JSONObject data = new JSONObject();
                try {
                    data.put("Method", shareMethod);
                    // Completed is true whenever SHARE_REQUEST_CODE comes back, whatever the user
                    // did in the chooser.
                    data.put("Completed", true);
                } catch (Exception e){
                    e.printStackTrace();
                }

                UnityPlayer.UnitySendMessage("ShareUI", "OnShareComplete", data.toString());

                // Reset after reporting so the next share starts with an empty method.
                shareMethod = "";
                break;

            default:
                break;
        }
    }

    public static void share(Context context, String message, String imagePath)
    {
        File file = new File(imagePath);
        // The authority must equal the package name plus ".provider", and the file must lie under
        // a path that provider declares. Otherwise getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);

        final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType("image/png");

        Activity activity = UnityPlayer.currentActivity;
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent for every share. It is
        // mutable, so that the chooser can fill in the chosen app.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, ShareImageAppReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        // API 22+ can report the chosen app through the receiver's IntentSender
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            activity.startActivityForResult( Intent.createChooser(intent, "Choose an app", pendingIntent.getIntentSender() ), SHARE_REQUEST_CODE );
        }
        else
        {
            activity.startActivityForResult( Intent.createChooser(intent, "Choose an app" ), SHARE_REQUEST_CODE );
        }
    }
}

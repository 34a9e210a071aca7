/*
 * Process-wide helpers for the chat library, reached through one lazily created instance. init
 * must supply a context, a log tag and the time format before the formatting, storage, token and
 * user-agent methods can use them. The helpers cover YouTube url parsing and thumbnail lookup,
 * date formatting, keyboard and touch handling, alert dialogs, push tokens, logging through
 * ErrorLogger, url extraction, and request building and signing. Dialog buttons, touch listeners
 * and async results call small private or static helpers, which forward to the caller's callbacks.
 * The touch helper keeps its down position in fields shared by every view it is attached to.
 */
package com.alvolor.helpchatter;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.usage.StorageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;

import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import chat.support.core.device.DeviceInfo;
import app.errorlog.ErrorLogger;
import chat.support.core.security.Validator;
import chat.support.core.log.Logger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utilities {
    /**
     * Singleton instance
     */
    private static Utilities instance;

    /**
     * Helpchatter app context
     */
    private Context context;

    /**
     * Created by init with the pattern h:mm a in the US locale, so formatTime and
     * formatRelativeDate need init to have run first.
     */
    private SimpleDateFormat dateFormat;

    /**
     * Async Http package is accessible or not?
     */
    private boolean asyncHttpAvailable;

    /**
     * Tag prefix for error logs
     */
    private String logTag;

    /**
     * Position of the last ACTION_DOWN; the singleton holds a single pair, shared by every view
     * passed to setTouchCallback.
     */
    private float touchDownX, touchDownY;

    /**
     * Receives the push token, or an empty string when the token task fails.
     */
    public interface TokenCallback {
        void onTokenReceived( String token );
    }

    /**
     * Handle error report
     */
    private void sendErrorReport( DialogInterface dialogInterface, int i )
    {
        // Builds a send intent to the support mailbox carrying the device udid, model, SDK level
        // and the app label, package and version name, then starts it; a missing package or no
        // matching activity is only printed.
        try {
            Intent emailIntent = new Intent( Intent.ACTION_SEND );
            emailIntent.setType( "plain/text" );
            emailIntent.putExtra( Intent.EXTRA_EMAIL, new String[]{"support@helpdesk.example"} );
            String subject = context.getResources().getString( R.string.hc_system_error_email_subject );
            emailIntent.putExtra( Intent.EXTRA_SUBJECT, subject );

            final String info = DeviceInfo.getUdid();
            final String model = Build.MODEL;
            final String sys = Build.VERSION.SDK_INT + "";

            PackageInfo packageInfo = context.getPackageManager().getPackageInfo( context.getPackageName(), 0 );

            //Get app name
            String appName = "null";
            // The report shows the word null for these when no package info is returned.
            String packageName = "null";
            String appVersion = "null";

            if( packageInfo != null ) {
                appName = packageInfo.applicationInfo.loadLabel( context.getPackageManager() ).toString();
                packageName = packageInfo.packageName;
                appVersion = packageInfo.versionName;
            }

            // The Technical field joins the version name, a fixed string, the model and the SDK
            // level with slashes.
            String emailText = String.format( "App Name: %s(%s)\nUDID: %s\nTechnical: %s/%s/%s/%s\n\n(%s)"
                    , appName
                    , packageName
                    , info
                    , appVersion
                    , "1.0.8.17"
                    , model
                    , sys
                    , context.getResources().getString( R.string.hc_system_error_email_description ));

            emailIntent.putExtra( Intent.EXTRA_TEXT, emailText );
            // The context may be the application's, and the device may have no mail app.
            emailIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            context.startActivity( emailIntent );

        }catch( PackageManager.NameNotFoundException | ActivityNotFoundException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Dialog button listeners route here; the dialog and button index are ignored and a null
     * callback is skipped, as in runCancelCallback below.
     */
    private static void runCallback( ActionCallback callback, DialogInterface dialogInterface, int i ) {
        if( callback != null ) {
            callback.onAction();
        }
    }

    private static void runCancelCallback( ActionCallback cancelCallback, DialogInterface dialogInterface, int i ) {
        if( cancelCallback != null ) {
            cancelCallback.onAction();
        }
    }

    /**
     * Closes the popup whose OK button was pressed.
     */
    private static void dismissDialog( AlertPopup dialog, DialogInterface dialogInterface, int i ) {
        dialog.dismiss();
    }

    /**
     * Get static instance of Utilities
     * @return  Instance of Utilities.
     */
    public static Utilities getInstance(){
        // Created on first call; methods that need the context, format or log tag still depend on
        // init being called afterwards.
        if( instance == null ) {
            instance = new Utilities();
        }
        return instance;
    }

    public void onReceived( String eventName ) {
        // No-op.
    }

    /**
     * Finds where the id starts from the url shape: after v= in a watch url, after /embed/, or
     * after youtu.be/; with no matching shape the result is an empty string.
     */
    private String extractVideoId( String youtubeUrl ) {
        int index = -1;

        if( youtubeUrl.contains( "watch?" ) && youtubeUrl.contains( "v=" ) ) {
            // Each offset is the marker's length: 2 for v=, 7 for /embed/, 9 for youtu.be/.
            index = youtubeUrl.indexOf( "v=" ) + 2;

        } else if( youtubeUrl.contains( "/embed/" ) ) {
            index = youtubeUrl.indexOf( "/embed/" ) + 7;

        } else if( youtubeUrl.contains( "youtu.be/" ) ) {
            index = youtubeUrl.indexOf( "youtu.be/" ) + 9;
        }

        String videoId = "";
        if( index != -1 ) {
            // Found the starting point of the video ID
            try{
                // The id ends at the first & after it, else at the first #, else at the end; e.g.
                // watch?v=abc123&t=5 gives abc123 and youtu.be/xyz#t gives xyz.
                int end = youtubeUrl.indexOf( "&", index );
                if( end == -1 ) {
                    end = youtubeUrl.indexOf( "#", index );
                    if( end == -1 ) end = youtubeUrl.length();
                }
                videoId = youtubeUrl.substring( index, end );

            } catch( Exception e) {
                e.printStackTrace();
            }
        }
        return videoId;
    }

    public String getCountryName() {
        Locale locale;
        // On API 24 and later the first of the configuration's locales is used, before that the
        // single legacy locale; the country name is always in English, e.g. Japan for ja_JP.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
            locale = context.getResources().getConfiguration().getLocales().get( 0 );

        } else {
            locale = context.getResources().getConfiguration().locale;
        }
        return locale.getDisplayCountry( Locale.US );
    }

    public String formatRelativeDate( long timeInMillis ) {
        Calendar inputTime = Calendar.getInstance();
        Date dateInput = new Date( timeInMillis );
        inputTime.setTime( dateInput );
        Calendar currentTime = Calendar.getInstance();
        Calendar yesterdayTime = Calendar.getInstance();
        // Stepping back one DATE crosses into the previous year on a year's first day, which is
        // why YEAR is compared along with DAY_OF_YEAR.
        yesterdayTime.add( Calendar.DATE, -1 );

        // Today and yesterday give the matching string resource, a bar and h:mm a; any other date,
        // past or future, gives weekday, month name, two-digit day and year.
        if( currentTime.get( Calendar.YEAR ) == inputTime.get( Calendar.YEAR ) &&
                currentTime.get( Calendar.DAY_OF_YEAR ) == inputTime.get( Calendar.DAY_OF_YEAR ) ) {
            // The label string comes from the Helpchatter context, not the context stored by init.
            String today = Helpchatter.getInstance().getContext().getResources().getString( R.string.hc_today_text );
            return today + " | " + dateFormat.format( dateInput ) ;

        } else if( yesterdayTime.get( Calendar.YEAR ) == inputTime.get( Calendar.YEAR ) &&
                yesterdayTime.get( Calendar.DAY_OF_YEAR ) == inputTime.get( Calendar.DAY_OF_YEAR ) ) {
            String yesterday = Helpchatter.getInstance().getContext().getResources().getString( R.string.hc_yesterday_text );
            return yesterday + " | " + dateFormat.format( dateInput );

        } else {
            return DateFormat.format( "EEEE MMMM dd, yyyy", inputTime ).toString();
        }
    }

    public void init( Context context, String tag ) {
        this.context = context;
        logTag = tag;
        dateFormat = new SimpleDateFormat( "h:mm a", Locale.US );

        try {
            // Check whatever the AsyncHttpCient is exist or not
            Class.forName( "cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory" );
            Class.forName( "cz.msebera.android.httpclient.client.HttpRequestRetryHandler" );
            asyncHttpAvailable = true;

        }catch( Exception e ) {
            Log.i( "Helpchatter", "Not support AsyncHttpClient: " + e );
        }
    }

    public String formatTime( long timeInMillis ) {
        Date dateInput = new Date( timeInMillis );
        // Time of day only, in the device's time zone, e.g. 9:05 PM.
        return dateFormat.format( dateInput );
    }

    public void hideKeyboard( Activity activity ) {
        InputMethodManager imm = ( InputMethodManager ) activity.getSystemService( Context.INPUT_METHOD_SERVICE );
        View view = activity.getCurrentFocus();
        // The window token comes from the focused view, so with nothing focused the keyboard is
        // left as it is.
        if( view == null || imm == null ) {
            return;
        }
        imm.hideSoftInputFromWindow( view.getWindowToken(), 0 );
    }

    public void toggleKeyboard( Activity activity ) {
        InputMethodManager imm = ( InputMethodManager ) activity.getSystemService( Context.INPUT_METHOD_SERVICE );
        if( imm == null ) {
            return;
        }
        // SHOW_FORCED opens the soft keyboard if hidden and closes it if shown.
        imm.toggleSoftInput( InputMethodManager.SHOW_FORCED, 0 );
    }

    /**
     * Run the callback when the touch ends near where it started
     */
    private boolean handleTouch( ActionCallback callback, View view, MotionEvent event ) {
        final int eventAction = event.getAction();

        if( eventAction == MotionEvent.ACTION_DOWN ) {
            touchDownX = event.getX();
            touchDownY = event.getY();

        } else if ( eventAction == MotionEvent.ACTION_UP ) {
            // The callback fires on ACTION_UP only if the finger moved at most 10 px on each axis:
            // down at (100,200) and up at (108,195) fires, up at (115,200) does not. performClick
            // runs on every up either way.
            final float epsilon = 10.0f;
            if( Math.abs( event.getX() - touchDownX ) <= epsilon &&
                    Math.abs( event.getY() - touchDownY ) <= epsilon) {

                callback.onAction();
            }
            view.performClick();
        }
        // Returning false passes every event on to the view's own onTouchEvent.
        return false;
    }

    public void setTouchCallback( View touchView, final ActionCallback callback ) {
        // Replaces any touch listener already set on the view.
        touchView.setOnTouchListener( ( view, event ) -> handleTouch( callback, view, event ) );
    }

    /**
     * Check whatever an app is in foreground or not
     */
    public boolean isAppInForeground( Context context, String appPackageName ) {
        ActivityManager am = ( ActivityManager ) context.getSystemService( Context.ACTIVITY_SERVICE );
        final List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        // A null process list is read as not in the foreground.
        if( runningApps == null ) return false;

        for( ActivityManager.RunningAppProcessInfo processInfo : runningApps ) {
            // Only a process whose name equals the package name and has foreground importance
            // counts, which is the app's main process.
            if( processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                    processInfo.processName.equals( appPackageName ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Request a push notification token
     */
    public void fetchPushToken( TokenCallback inCallback ) {
        // With Play services the token arrives asynchronously from FirebaseInstanceId; without
        // them the callback runs at once with the token already held by Helpchatter.
        if( GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable( context ) ==
                ConnectionResult.SUCCESS ) {
            // Google Play services is available
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener( task -> deliverToken( inCallback, task ) );

        } else {
            // Google Play service isn't available.
            inCallback.onTokenReceived( Helpchatter.getInstance().pushToken );
        }
    }

    /**
     * Show system error dialog
     */
    public void showSystemErrorDialog( Activity activity ) {
        AlertPopup alert = new AlertPopup( activity );
        alert.setTitle( R.string.hc_system_error_title );
        alert.setMessage( R.string.hc_system_error_message );
        // OK sends the error report; Cancel has a null listener, so it only closes the dialog.
        alert.setPositiveButton( R.string.hc_button_ok, (dialog, i) -> sendErrorReport( dialog, i ) );
        alert.setNegativeButton( R.string.hc_button_cancel, null );
        alert.show();
    }

    /**
     * Pass the thumbnail url from the oEmbed response to the callback
     */
    private static void loadThumbnailUrl( ResultCallback callback, boolean success, String json ) {
        // Get Thumbnail
        if( success ) {
            // The callback runs once either way: with thumbnail_url from the JSON, or with an
            // empty string when the request failed, the body is not JSON or the key is missing.
            try {
                // Inflate JSON object
                JSONObject jsonObject = new JSONObject( json );
                String thumbUrl = jsonObject.getString( "thumbnail_url" );
                callback.onResult( thumbUrl );
                return;

            } catch( Exception e ) {
                e.printStackTrace( );
            }
        }
        callback.onResult( "" );
    }

    /**
     * Fetch the thumbnail url of the given youtube video url
     */
    void fetchVideoTitle( String youtubeUrl, final ResultCallback callback ) {
        // Urls that are not YouTube get an empty result at once, on the calling thread, before any
        // request is made.
        String videoId = extractVideoId( youtubeUrl );
        if( videoId.isEmpty() ) {
            // Not youtube url
            callback.onResult( "" );
            return;
        }

        // The oEmbed response is JSON whose thumbnail_url field loadThumbnailUrl passes back; e.g.
        // id abc123 requests the watch url with v=abc123.
        String targetUrl = "https://www.youtube.com/oembed?url=www.youtube.com/watch?v=" +
                videoId + "&format=json";

        ServerApiHelper.getInstance().httpGet( targetUrl, null
                , (success, json) -> loadThumbnailUrl( callback, success, json ) );
    }

    /**
     * handle google service token
     */
    private static void deliverToken( TokenCallback callback, Task<InstanceIdResult> task ) {
        // A failed task yields an empty token instead of an exception.
        String token = ( task.isSuccessful() ? task.getResult().getToken() : "" );
        callback.onTokenReceived( token );
    }

    public void logInfo( String tag, String message ) {
        if( Helpchatter.getInstance().isInit() ) {
            // Nothing is logged before Helpchatter is initialised; the tag is prefixed with init's
            // tag, e.g. log tag chat and tag net give chat;net.
            String errorTag = logTag + ";" + tag;
            ErrorLogger.getInstance().logError( errorTag, message );
        }
    }

    public void logError( String tag, String message, Exception e ) {
        if( Helpchatter.getInstance().isInit() ) {
            String errorTag = logTag + ";" + tag;
            // Same gating and tag prefix as logInfo, with the exception passed to ErrorLogger.
            ErrorLogger.getInstance().logException( errorTag, message, e );
        }
    }

    public boolean isSameDay( long pastTimeStamp, long todayTimeStamp ) {
        Calendar cal1 = Calendar.getInstance();
        Date dateInput = new Date( pastTimeStamp );
        cal1.setTime( dateInput );
        Calendar cal2 = Calendar.getInstance();
        Date dateToday = new Date( todayTimeStamp );
        cal2.setTime( dateToday );
        // Compares calendar dates in the default time zone, so 23:59 and 00:01 on the next day are
        // different days.
        return ( cal1.get( Calendar.YEAR ) == cal2.get( Calendar.YEAR ) &&
                cal1.get( Calendar.DAY_OF_YEAR ) == cal2.get( Calendar.DAY_OF_YEAR ) );
    }

    public void showAlert( Context context, int title, int message ) {
        AlertPopup alert = new AlertPopup( context );
        alert.setTitle( title );
        alert.setMessage( message );
        // This dialog has only an OK button, which just closes it.
        alert.setPositiveButton( R.string.hc_button_ok, ( dialog, i ) -> dismissDialog( alert, dialog, i ) );
        alert.show();
    }

    /**
     * Is async HTTP is available.
     */
    public boolean isAsyncHttpAvailable() {
        return asyncHttpAvailable;
    }

    boolean notificationsEnabled( Context context ) {
        return NotificationManagerCompat.from( context ).areNotificationsEnabled();
    }

    boolean isDeepLink( Intent intent ) {
        String action = intent.getAction();
        Logger.debug( "Helpchatter", "#isDeepLink: action=" + action + "," + "ACTION_VIEW=" + Intent.ACTION_VIEW );

        // True only for an ACTION_VIEW intent that carries a data uri; the uri's content is not
        // examined.
        boolean isAction = Intent.ACTION_VIEW.equals( action );
        boolean isDeepLink = false;
        if( isAction ) {
            Uri uri = intent.getData();
            Logger.debug( "Helpchatter", "#isDeepLink: uri=" + uri );
            if( uri != null ) {
                isDeepLink = true;
            }
        }
        return isDeepLink;
    }

    /**
     * Free and total size of the data storage, formatted for display
     */
    public String[] getStorageInfo( boolean debugLog ) {
        // Index 0 holds free space and index 1 total size, each formatted for display, e.g. 1.23
        // GB; an entry not reached before an exception stays empty.
        String[] output =  new String[]{ "", "" };

        try {
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                StorageStatsManager storageStatsManager = (StorageStatsManager) context.getSystemService( Context.STORAGE_STATS_SERVICE );
                StorageManager storageManager = (StorageManager) context.getSystemService( Context.STORAGE_SERVICE );
                if( storageManager == null || storageStatsManager == null ) {
                    return output;
                }

                final File file = Environment.getDataDirectory();
                final long freeSize = file.getFreeSpace();
                final String freeSpace = Formatter.formatFileSize( context, freeSize );
                output[ 0 ] = freeSpace;

                final String uuidStr = storageManager.getPrimaryStorageVolume().getUuid();
                // A primary volume without a uuid is the built-in storage, for which
                // StorageManager.UUID_DEFAULT is passed.
                final UUID uuid = ( uuidStr == null ? StorageManager.UUID_DEFAULT : UUID.fromString( uuidStr ) );
                final long totalSize = storageStatsManager.getTotalBytes( uuid );
                final String totalSpace = Formatter.formatFileSize( context, totalSize );
                output[ 1 ] = totalSpace;

            } else {
                // Before API 26 both sizes come from the file system of the data directory.
                final File file = Environment.getDataDirectory();
                final long freeSize = file.getFreeSpace();
                final long totalSize = file.getTotalSpace();
                output[ 0 ] = Formatter.formatFileSize( context, freeSize );
                output[ 1 ] = Formatter.formatFileSize( context, totalSize );
            }

        }catch( Exception e ) {
            e.printStackTrace();
        }
        return output;
    }

    /**
     * Is given file is a video?
     */
    boolean isVideoFile( String message ) {
        // Only the text after the last dot counts, case-insensitively: clip.MP4 and a.b.webm are
        // videos, while mp4 alone has no dot and is not.
        String[] chunks = message.split( "\\." );
        if( chunks.length <= 1 ) {
            return false;
        }

        String extension = chunks[ chunks.length - 1 ].toLowerCase();
        return extension.equals( "mp4" ) ||
                extension.equals( "3gp" ) ||
                extension.equals( "ogg" ) ||
                extension.equals( "webm" ) ||
                extension.equals( "mkv" );
    }

    boolean isYoutubeUrl( String url ) {
        return url.contains( "youtube.com/watch?" ) ||
                url.contains( "youtube.com/embed/" ) ||
                url.contains( "youtu.be/" ) ||
                url.contains( "youtube-nocookie.com/embed/" );
    }

    /**
     * Wrap the urls of the text in links and convert it to HTML
     */
    Spanned linkify( String text ) {
        List<String> urls = extractUrls( text );

        for( String url : new LinkedHashSet<>( urls ) ) {
            // Every occurrence of each URL is wrapped, not just the first, and each URL once.
            text = text.replace( url, "<a href=\"" + url + "\">" + url + "</a>" );
        }

        // Newlines become br tags because HTML parsing would otherwise fold them into spaces.
        final String linkedText = text.replace( "\n", "<br />" );
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
            return Html.fromHtml( linkedText, Html.FROM_HTML_MODE_COMPACT );

        } else {
            return Html.fromHtml( linkedText );
        }
    }

    public String buildUrl( HashMap< String, String > urlParams, String header ) {
        // Parameters are joined unencoded in the map's iteration order, e.g. header /p with a=1
        // and b=2 gives /p?a=1&b=2 or /p?b=2&a=1; an empty map returns the header unchanged.
        String getParams = ( urlParams.size() > 0 ? "?" : "" );
        for (String key : urlParams.keySet()) {
            String nextParam = urlParams.get( key );
            // Only the first parameter follows the bare ?; each later one is preceded by &.
            if( ! getParams.equals( "?" ) ) {
                getParams += "&";
            }
            getParams += key + "=" + nextParam;
        }
        return ( header + getParams );
    }

    public String signJsonParams( JSONObject jsonObject ) {
        HashMap< String, String > paramsHash = new HashMap<String, String>();
        JSONArray paramKeys = jsonObject.names();

        try {
            // names() is null for an empty object
            for( int i = 0; paramKeys != null && i < paramKeys.length(); i++ ) {
                String key = paramKeys.getString( i );
                // Every value is read as a string, so numbers and booleans are signed by their
                // text form; if a read fails, the pairs already read are still signed.
                paramsHash.put( key, jsonObject.getString( key ) );
            }

        } catch( JSONException e ) {
            e.printStackTrace();
        }
        return Validator.sign( paramsHash, Helpchatter.getAppKey() );
    }

    List<String> extractUrls( String input ) {
        List<String> result = new ArrayList<String>();

        // Each match runs from one of the listed schemes, a colon and one or more // or backslash
        // pairs, through the longest run of allowed characters after it.
        String pattern = "((https?|ftp|gopher|telnet|file):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)";
        Pattern p = Pattern.compile( pattern, Pattern.CASE_INSENSITIVE );
        Matcher m = p.matcher( input );
        // Matches are returned in text order, duplicates included.
        while( m.find() ) {
            int start = m.start( 0 );
            int end = m.end( 0 );
            result.add( input.substring( start, end ) );
        }
        return result;
    }

    String buildEmbedUrl( String url ) {
        String videoId = extractVideoId( url );
        if( videoId.isEmpty() ) {
            // Not youtube url
            return url;
        } else {
            // A YouTube url becomes the autoplaying embed url for the same id, e.g.
            // youtu.be/abc123 gives the embed path abc123 with autoplay=1&vq=auto.
            return ( "http://www.youtube.com/embed/" + videoId + "?autoplay=1&vq=auto" );
        }
    }

    /**
     * Alert if given size is greater than 40% of available memory
     */
    public void checkMemoryAndWarn( Context context, long checkSize, final ActionCallback callback, final ActionCallback cancelCallback ) {
        // Check memory status
        final Runtime runtime = Runtime.getRuntime();
        long maxMemory = runtime.maxMemory();
        long allocatedMemory = ( runtime.totalMemory() - runtime.freeMemory() );
        // Available heap is the VM limit minus what is in use now; dividing by 2.5 allows 40% of
        // it, e.g. 256 MB max with 56 MB used leaves 200 MB, so sizes above 80 MB raise the popup.
        long availableMemory = maxMemory - allocatedMemory;

        final double ratio = 2.5;
        final double freeMemory = availableMemory / ratio;

        if( checkSize > freeMemory ) {
            Logger.info( "Helpchatter", "checkSize=" + checkSize + ",availableMemory=" + availableMemory );
            AlertPopup alert = new AlertPopup( context );
            alert.setTitle( R.string.hc_popup_title );
            alert.setMessage( R.string.hc_available_memory_alert_message );
            alert.setPositiveButton( R.string.hc_button_ok, ( dialog, i ) -> runCallback( callback, dialog, i ) );
            alert.setNegativeButton( R.string.hc_button_cancel, ( dialog, i ) -> runCancelCallback( cancelCallback, dialog, i ) );
            alert.show();

        } else {
            // With enough room the callback runs at once with no dialog; in the popup, OK still
            // runs callback and Cancel runs cancelCallback.
            callback.onAction(); // Success
        }
    }

    /**
     * Whether the WebView's Chrome version is 61 or newer
     */
    boolean isEs6Supported() {
        // API 21 and below are refused without reading the user agent.
        if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP ) {
            return false;
        }
        try {
            String userAgent = WebSettings.getDefaultUserAgent( context );
            Logger.info( "Helpchatter", "Default User Agent: " + userAgent );

            // Takes the major number of the first Chrome/ token, e.g. Chrome/61.x passes and
            // Chrome/60.x fails; no Chrome token or a parse error gives false.
            String[] chunks = userAgent.split( " " );
            for( String chunk : chunks ) {
                if( chunk.startsWith( "Chrome/" ) ) {
                    String[] parts = chunk.split( "/" );
                    String[] vers = parts[ 1 ].split( "\\." );
                    int major = Integer.parseInt( vers[ 0 ] );
                    return ( major >= 61 );
                }
            }

        } catch( Exception e ) {
            Logger.error( "Helpchatter", "#Utilities.isSupportES6: Error! " + e );
        }
        return false;
    }
}

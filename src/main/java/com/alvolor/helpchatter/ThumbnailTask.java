/*
 * Loads a preview bitmap for a chat message's video in the background and shows it on an image
 * button. The constructor puts a placeholder icon on the button. doInBackground checks BitmapCache
 * first. For a playable video it asks Utilities.fetchVideoTitle for a thumbnail image url and
 * downloads it; otherwise it grabs a frame from the video file. onPostExecute sets the result as
 * the button background. The thumbnail url arrives through a callback that writes mediaUrl, which
 * the background thread polls.
 */
package com.alvolor.helpchatter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.widget.ImageButton;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ThumbnailTask extends AsyncTask<ChatMessage, Void, Bitmap> {

    private Context context;
    private ImageButton button;
    /**
     * The callback writes this on whichever thread delivers the result, and the polling loop in
     * doInBackground reads it; volatile makes that write visible to the polling thread.
     */
    private volatile String mediaUrl = "";

    ThumbnailTask( Context context, ImageButton button ) {
        this.context = context;
        this.button = button;

        // The dark background and sync icon stay until onPostExecute replaces them.
        button.setBackgroundColor( context.getResources().getColor( android.R.color.background_dark ) );
        button.setImageResource( android.R.drawable.ic_popup_sync );
    }

    private void setMediaUrl( String url ) {
        // Once the task is cancelled, a late callback leaves mediaUrl untouched, so the loop keeps
        // seeing it empty until it times out.
        if( !isCancelled() ) {
            mediaUrl = url;
        }
    }

    @Override
    protected Bitmap doInBackground( ChatMessage[] message ) {
        Bitmap thumb = null;
        try {
            ChatMessage chatMessage = message[ 0 ];

            String url = chatMessage.getVideoUrl();
            // The cache is keyed by the message's video url, not by the thumbnail url, in both
            // branches.
            thumb = BitmapCache.getInstance().get( url );
            if( thumb != null ) {
                return thumb;
            }
            mediaUrl = "";

            // If isn't cache, try to get
            if( chatMessage.isVideoPlayable() ) {
                // Youtube video
                Utilities.getInstance().fetchVideoTitle(
                        url
                        , this::setMediaUrl );

                // Wait until we get the url
                int tryUntil = 200;
                try {
                    // Polls every 100 ms for at most 200 rounds, about 20 seconds, and stops as
                    // soon as the callback has stored a non-empty url.
                    while( tryUntil-- > 0 && mediaUrl.isEmpty() ) {
                        Thread.sleep( 100 );
                    }

                } catch( InterruptedException e ) {
                    // Restore interrupt status.
                    Thread.currentThread().interrupt();
                }

                // An empty url means the lookup gave nothing or the wait timed out.
                if( mediaUrl.isEmpty() || isCancelled() ) {
                    return null; // Cannot retrieve or this task was killed
                }

                // Check the cache again before downloading the thumbnail image
                thumb = BitmapCache.getInstance().get( url );
                // The cache is checked again because another task for the same video may have
                // filled it during the wait.
                if( thumb != null ) {
                    return thumb;
                }

                // Start to download the thumbnail image
                URL imageUrl = new URL( mediaUrl );
                HttpURLConnection conn = ( HttpURLConnection )imageUrl.openConnection();
                conn.setReadTimeout( 20000 /*milliseconds*/ );
                conn.setConnectTimeout( 30000 /* milliseconds */ );
                conn.setRequestMethod( "GET" );
                conn.setDoInput( true );
                conn.connect( );

                // This first connection is used only to read the content length; -1 (unknown) or 0
                // ends the task with a null thumbnail before anything is cached.
                int responseCode = conn.getContentLength();
                conn.disconnect();
                if( responseCode <= 0) {
                    // No content
                    return thumb;
                }
                // A second connection fetches the body; decodeStream gives null for data it cannot
                // decode.
                try( InputStream inputStream = imageUrl.openConnection().getInputStream() ) {
                    thumb = BitmapFactory.decodeStream( inputStream );
                }

            } else {
                // Video file
                mediaUrl = url;
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource( mediaUrl );

                    final long maxFrameTime = 0;
                    final int option = MediaMetadataRetriever.OPTION_CLOSEST_SYNC;
                    // Time 0 with OPTION_CLOSEST_SYNC takes the sync frame nearest the start of
                    // the video.
                    thumb = retriever.getFrameAtTime( maxFrameTime, option );
                } finally {
                    // Releases the retriever even when setDataSource or frame extraction throws.
                    retriever.release();
                }
            }

            // Cache the thumbnail
            BitmapCache.getInstance().put( url, thumb );

        } catch (Exception e) {
            // A failure from a bad url, the network or the retriever is only printed, and whatever
            // thumb holds at that point is returned.
            e.printStackTrace();
        }
        return thumb;
    }

    @Override
    protected void onPostExecute( Bitmap bm ) {
        super.onPostExecute( bm );
        // Runs on the UI thread; the bitmap becomes the button background and the slideshow icon
        // replaces the sync placeholder.
        BitmapDrawable bmDrawable = new BitmapDrawable( context.getResources(), bm );
        button.setBackground( bmDrawable );
        button.setImageResource( android.R.drawable.ic_menu_slideshow );
    }
}

/*
 * Plays the video of the message left in the static currentMessage, which must be set before the
 * activity starts. A playable video loads its embed page, built by the shared utilities, in a
 * WebView with JavaScript on; any other URL is parsed as a URI and played in a VideoView with
 * controls.
 */
package com.alvolor.helpchatter;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays a message's video: a web video in a WebView on its embed page, a file in a VideoView.
 */
public class VideoViewActivity extends Activity {
    public static ChatMessage currentMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ChatMessage message = currentMessage;
        // With no message there is nothing to play, so the activity finishes before setting any
        // view.
        if (message == null) {
            finish();
            return;
        }
        String url = message.getVideoUrl();
        if (message.isVideoPlayable()) {
            WebView webView = new WebView(this);
            webView.getSettings().setJavaScriptEnabled(true);
            // Lets the embedded player start without a tap.
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
            setContentView(webView);
            webView.loadUrl(Utilities.getInstance().buildEmbedUrl(url));
        } else {
            VideoView videoView = new VideoView(this);
            videoView.setMediaController(new MediaController(this));
            setContentView(videoView);
            videoView.setVideoURI(Uri.parse(url));
            videoView.start();
        }
    }
}

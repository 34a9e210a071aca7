/*
 * Shows the message handed over in the static currentMessage, which must be set before the
 * activity starts; with none, the screen closes. A data-URI image is decoded at once. Otherwise
 * downloadImage runs first, and show is called on the UI thread when it completes. Tapping the
 * image closes the screen.
 */
package com.alvolor.helpchatter;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * Shows a message's image full screen: decoded from its data URI, or downloaded first.
 */
public class PhotoViewActivity extends Activity {
    public static ChatMessage currentMessage;

    private ImageView photo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        photo = new ImageView(this);
        photo.setBackgroundColor(Color.BLACK);
        photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        photo.setOnClickListener(v -> finish());
        setContentView(photo);

        ChatMessage message = currentMessage;
        if (message == null) {
            finish();
            return;
        }
        if (message.getImageUrl().startsWith("data:")) {
            show(message);
        } else {
            message.downloadImage(() -> runOnUiThread(() -> show(message)));
        }
    }

    private void show(ChatMessage message) {
        try {
            // Any decoding failure is logged and leaves the black background showing.
            photo.setImageBitmap(MessageManager.getInstance().decodeDataUri(message.getImageUrl()));
        } catch (Exception e) {
            Utilities.getInstance().logError("PhotoViewActivity", "Image could not be shown", e);
        }
    }
}

package com.alvolor.helpchatter;

import android.net.Uri;

/**
 * The file attached to a message the player sends (a video) and its state; ready once the file
 * can be sent.
 */
public class MessageAttachment {
    public boolean ready;
    public final Uri file;

    public MessageAttachment(boolean ready, Uri file) {
        this.ready = ready;
        this.file = file;
    }
}

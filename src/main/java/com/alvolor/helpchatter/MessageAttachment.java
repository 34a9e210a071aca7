package com.alvolor.helpchatter;

/**
 * The state of a file attached to a message the player sends; ready once the file can be sent.
 */
public class MessageAttachment {
    public boolean ready;

    public MessageAttachment(boolean ready) {
        this.ready = ready;
    }
}

package com.alvolor.helpchatter;

/**
 * Who wrote a message: the player's name or the support agent's.
 */
public class MessageSender {
    private final String name;

    public MessageSender(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

/*
 * Stand-in for the Unity engine's UnityPlayer (the engine is a host program that can't be had here).
 * It holds only what the plug-ins call: the current activity, and UnitySendMessage, which prints
 * each message and keeps it in `messages` where a test or the start example can read it.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every message sent to the game, as "gameObject.method(message)", oldest first. */
    public static final List<String> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + "(" + message + ")";
        System.out.println("UnitySendMessage " + line);
        synchronized (messages) {
            messages.add(line);
        }
    }
}

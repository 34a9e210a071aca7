package com.alvolor.hcframework.utils;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

/**
 * The framework's bridge to the Unity player: its activity and its messages to the game.
 */
public class Utilities
{
    private static final Utilities instance = new Utilities();

    public static Utilities getInstance()
    {
        return instance;
    }

    public Activity getUnityActivity()
    {
        return UnityPlayer.currentActivity;
    }

    public void UnitySendMessage(String gameObject, String method, String message)
    {
        UnityPlayer.UnitySendMessage(gameObject, method, message);
    }
}

/*
 * Gives subclasses the game's current activity as their Context and passes messages to named Unity
 * game objects through UnityPlayer.
 */
package com.calrilin.unity3d;

import android.content.Context;

import com.unity3d.player.UnityPlayer;

public class UnityInterface
{
    protected static Context context()
    {
        return UnityPlayer.currentActivity;
    }

    protected static void unitySendMessage( String gameObject, String method, String message )
    {
        UnityPlayer.UnitySendMessage( gameObject, method, message );
    }
}

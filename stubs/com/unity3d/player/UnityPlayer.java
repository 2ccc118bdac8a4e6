// Stand-in for Unity's player (the engine), which no registry serves: it holds the game's
// current activity and logs each message sent to the game instead of handing it to a scene.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
    public static final String TAG = "UnityPlayer";

    public static Activity currentActivity;

    public static void UnitySendMessage( String gameObject, String method, String message )
    {
        Log.i( TAG, gameObject + "." + method + " " + message );
    }
}

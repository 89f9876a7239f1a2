// Stand-in for the Unity engine's UnityPlayer (the engine is not here): it holds the current
// activity and logs each message the plug-ins send to Unity under one tag.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "UnityPlayer";

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Only logs; Unity calls the named GameObject's method.
        Log.i(TAG, gameObject + "." + method + ": " + message);
    }
}

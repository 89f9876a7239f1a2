/*
 * Base class that bridges Android code to a Unity player located by reflection at construction
 * time. The constructor looks up UnityPlayer, its currentActivity field and its UnitySendMessage
 * method. Any failure leaves those lookups null, and the plugin then falls back to the public
 * _activity field and to logging. getActivity, UnitySendMessage and runSafelyOnUiThread build on
 * these lookups, so subclasses can call them whether or not Unity is present. Every message goes
 * to the single Unity object named by GO_NAME.
 */
package com.x3m.plugin.common;

import android.app.Activity;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Plugin {
    private static final String TAG = "GS::Plugin";
    private static final String GO_NAME = "__GalapagosCommon";
    /**
     * This field is consulted only when the Unity activity field was not found or could not be
     * read. It is public so it can be assigned directly.
     */
    public Activity _activity;

    private Field _unityPlayerActivityField;
    private Method _unitySendMessageMethod;
    private Class<?> _unityPlayerClass;

    public Plugin() {
        // Try to locate the unity player class (will only succeed if we are running in a Unity app)
        try {
            _unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");

            // Now try and get the currentActivity so we can pass it to the native UI we
            // will be creating.
            _unityPlayerActivityField = _unityPlayerClass.getField("currentActivity");

            // Finally, locate the static UnitySendMessage method
            _unitySendMessageMethod = _unityPlayerClass.getMethod("UnitySendMessage", String.class, String.class, String.class);

        } catch (ClassNotFoundException e) {
            // We aren't running in Unity, so going barking up the wrong tree!
            Log.i(TAG, "could not find UnityPlayer class: " + e.getMessage());
        } catch (NoSuchFieldException e) {
            // Unity's API must have changed.
            Log.i(TAG, "could not find currentActivity field: " + e.getMessage());
        } catch (Exception e) {
            // Catch-all for anything else that might go wrong
            Log.i(TAG, "unkown exception occurred locating getActivity(): " + e.getMessage());
        }
    }

    public Activity getActivity() {
        // If we are running in Unity, we can try to figure out the current Activity automatically.
        // Otherwise, if we are calling this from Android, we can use the Activity passed to the
        // Plugin at creation time.
        if (_unityPlayerActivityField != null) {
            try {
                Activity activity = (Activity) _unityPlayerActivityField.get(_unityPlayerClass);
                if (activity == null)
                    Log.e(TAG, "Something has gone terribly wrong. The Unity Activity does not exist. This could be due to a low memory situation");
                // A null Unity activity is returned as is, without falling back to _activity.
                return activity;
            } catch (Exception e) {
                // Only a failure to read the field falls through to _activity.
                Log.i(TAG, "error getting currentActivity: " + e.getMessage());
            }
        }
        return _activity;
    }

    public void UnitySendMessage(String method, String message) {
        Log.i(TAG, "US::" + method + "::" + message);
        if (message == null)
            message = "";

        if (_unitySendMessageMethod != null) {
            try {
                // The target is null because UnitySendMessage is invoked as a static method, and
                // the object name, method and message are passed as its three strings.
                _unitySendMessageMethod.invoke(null, GO_NAME, method, message);
            } catch (IllegalArgumentException e) {
                Log.i(TAG, "could not find UnitySendMessage method: " + e.getMessage());
            } catch (IllegalAccessException e) {
                Log.i(TAG, "could not find UnitySendMessage method: " + e.getMessage());
            } catch (InvocationTargetException e) {
                Log.i(TAG, "could not find UnitySendMessage method: " + e.getMessage());
            }
        } else {
            // Without Unity, the message is only logged.
            Log.i(TAG, "UnitySendMessage:" + GO_NAME + " , " + method + ", " + message);
        }
    }

    protected void runSafelyOnUiThread(final Runnable runnable) {
        // With no callback name, an exception from the runnable is logged but not reported to
        // Unity.
        runSafelyOnUiThread(runnable, null);
    }

    public void runSafelyOnUiThread(final Runnable runnable, final String callbackUnityMethodName) {
        Activity activity = getActivity();
        // With no activity, the runnable is dropped silently and never runs.
        if (activity == null)
            return;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // An exception from the command does not propagate out of the UI-thread callback.
                // If a callback name is given, the exception message goes to Unity, with a null
                // message sent as empty.
                try {
                    runnable.run();
                } catch (Exception e) {
                    if (callbackUnityMethodName != null) {
                        UnitySendMessage(callbackUnityMethodName, e.getMessage());
                    }

                    Log.e(TAG, "Exception running command on UI thread: " + e.getMessage());
                }
            }
        });
    }
}

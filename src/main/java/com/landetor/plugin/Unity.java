/*
 * Bridges Android code to the Unity player. check() uses reflection to find the UnityPlayer class,
 * its currentActivity and its UnitySendMessage method, and caches them in static fields that the
 * other methods read. init must run first: it needs the activity, then builds the Plugin, storage,
 * stored server and foreground checker, registers a notification listener and announces "Inited".
 * The notification and dialog methods pass the cached activity straight to helpers without calling
 * check(), so they depend on it having been found.
 */
package com.landetor.plugin;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Log;

import com.landetor.plugin.data.DataStorage;
import com.landetor.plugin.data.DataStorageNotInitializedException;
import com.landetor.plugin.data.StoredSettings;
import com.landetor.plugin.events.listeners.EventListener;
import com.landetor.plugin.ui.DefaultAlertDialog;
import com.landetor.plugin.utils.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Unity {

    public static final String TAG = "GOW.Unity";

    /**
     * Filled by check(); once _unity is non-null it also marks the lookup as done.
     */
    private static Class<?> _unityPlayerClass;
    private static Method _sendMessageMethod;
    private static Activity _unity;
    /**
     * Set only by init, after the activity has been found.
     */
    private static Plugin _plugin;
    private static GOWForegroundChecker _foregroundChecker;

    /**
     * True only once init has got past the activity check and built the Plugin.
     */
    public static boolean isLaunched() {
        return _plugin != null && _unity != null;
    }

    /**
     * Also needs the foreground checker, which init creates near its end, to report the app as in
     * the foreground.
     */
    public static boolean isActive() {
        return isLaunched() && _foregroundChecker != null && _foregroundChecker.isForeground();
    }

    public static void init(final String server, final String gamekey, final String gameId, final String apiKey) {
        Log.i(TAG, "Unity.init");

        // This runs before the Plugin is built so that _unity is set. If the Unity player can't be
        // found, init stops here: the Plugin and storage need its activity.
        check();
        if (_unity == null) {
            return;
        }

        _plugin = new Plugin(_unity, gamekey, gameId, apiKey);

        // Storage must be initialised before setServer, which throws otherwise; the exception is
        // only logged and init carries on.
        try {
            DataStorage.init(_unity);
            StoredSettings.setServer(server);
        } catch (DataStorageNotInitializedException e) {
            LogUtils.e(TAG, e);
        }

        _foregroundChecker = new GOWForegroundChecker(_unity.getApplication());

        // Each added notification triggers requestNotifications(false) only while the app is
        // active; otherwise it is just logged and nothing is sent.
        GOWNotifications.notificationAdded.addListener(new EventListener() {
            @Override
            public void doAction() {
                if (Unity.isActive()) {
                    Log.d(TAG, "Now request notifications");
                    requestNotifications(false);
                } else {
                    Log.e(TAG, "Unity is not active");
                }
            }
        });

        // Goes to the default "LandeTor" object with an empty payload.
        send("Inited", null);
    }


    public static void send(String method, String payload) {
        send("LandeTor", method, payload);
    }

    public static void send(String objectName, String method, String payload) {

        // Replaces null with an empty string, so the payload that is logged and passed on is never
        // null.
        if (payload == null) {
            payload = "";
        }

        Log.i(TAG, "Unity send : \nGO="+objectName + " \nEvent="+method+" \nData="+payload);

        // Runs the lookup here too, so messages can be sent before init as long as the activity
        // exists.
        Unity.check();

        if (_unity != null && _sendMessageMethod != null) {

            try {
                // UnitySendMessage is static, so the invoke receiver is null; arguments are game
                // object, method name, payload.
                _sendMessageMethod.invoke(null, objectName, method, payload);
            } catch (IllegalArgumentException
                    | IllegalAccessException
                    | InvocationTargetException e) {
                // Failures are only logged; the caller is not told the message was dropped.
                Log.i(TAG, "could not find UnitySendMessage method: " + e.getMessage());
            }
        }
    }

    /**
     * Can be called before init; returns null if the lookup failed.
     */
    public static Activity getActivity() {
        check();
        return _unity;
    }

    public static Class<?> getActivityClass() {
        check();
        return _unityPlayerClass;
    }

    // Locates the Unity player activity and its message method via reflection
    private static void check() {

        // Once an activity is cached, it is kept and the field is never read again.
        if (_unity != null) {
            return;
        }

        try {
            _unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            Field _unityActivityField = _unityPlayerClass.getField("currentActivity");
            _sendMessageMethod = _unityPlayerClass.getMethod("UnitySendMessage", String.class, String.class, String.class);
            // currentActivity is a static field, so the object passed to get is ignored.
            _unity = (Activity) _unityActivityField.get(_unityPlayerClass);

            // _unity stays null here, so the next call to check() tries the whole lookup again.
            if (_unity == null) {
                Log.e(TAG, "Something has gone terribly wrong. The Unity Activity does not exist. This could be due to a low memory situation");
            }

        } catch (ClassNotFoundException e) {
            Log.i(TAG, "could not find UnityPlayer class: " + e.getMessage());
        } catch (NoSuchFieldException e) {
            Log.i(TAG, "could not find currentActivity field: " + e.getMessage());
        } catch (Exception e) {
            // A missing UnitySendMessage method throws NoSuchMethodException and ends up here,
            // because the earlier catches do not match it.
            Log.i(TAG, "unkown exception occurred locating getActivity(): " + e.getMessage());
        }
    }

    /**
     * Sends the current notification first, then the full list; the clean flag goes to both
     * getters.
     */
    public static void requestNotifications(boolean clean) {

        requestCurrentNotification(clean);

        Log.i(TAG, "requestNotifications :: clean after: " + clean);

        GOWMessenger.sendPushMessages(_unity, GOWNotifications.getNotifications(_unity, clean));
    }

    public static void requestCurrentNotification(boolean clean) {
        Log.i(TAG, "requestCurrentNotification");
        GOWMessenger.sendCurrentPushMessage(_unity, GOWNotifications.getCurrentNotification(_unity, clean));
    }

    /**
     * Looks up the stored notification by its string id and cancels it by the int stored under
     * NOTIFICATION_ID_KEY; a missing notification or key does nothing, and a non-int value is
     * logged.
     */
    public static void cancelNotification(String id) {
        JSONObject notification = GOWNotifications.getNotification(_unity, id);
        if (notification != null) {
            try {
                if (notification.has(GOWNotifications.NOTIFICATION_ID_KEY)) {
                    int intID = notification.getInt(GOWNotifications.NOTIFICATION_ID_KEY);
                    GOWNotifications.cancelNotification(_unity, intID);
                }
            } catch (JSONException e) {
                LogUtils.e(TAG, e);
            }
        }
    }

    public static void removeNotification(String notificationID) {

        Log.i(TAG, "removeNotification: " + notificationID);

        GOWNotifications.removeNotification(_unity, notificationID, true);
    }

    public static void showDefaultDialog(final String title,
                                         final String message,
                                         final String buttons[]) {
        // This JSON is built only for logging; a failure here does not stop the dialog.
        try {
            JSONObject logJSON = new JSONObject();
            logJSON.put("title", title);
            logJSON.put("message", message);
            JSONArray btns = new JSONArray();
            for (String btn : buttons)
                btns.put(btn);
            logJSON.put("buttons", btns);
            Log.d(TAG, "Show dialog :" + logJSON.toString());
        } catch (JSONException e) {
            LogUtils.e(TAG, e);
        }
        // With zero buttons nothing is shown; with one, one listener is given; with more, only the
        // first two get listeners, so for {"OK","Cancel","Later"} a click reports "OK" or "Cancel"
        // and "Later" is never passed.
        if (buttons.length == 0) {
            Log.d(TAG, "Cant show dialog without buttons");
        } else if (buttons.length == 1) {
            DefaultAlertDialog.showDialog(_unity, title, message, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    GOWMessenger.sendDefaultDialogCallback(_unity, buttons[0]);
                }
            });
        }
        else if (buttons.length > 1) {
            DefaultAlertDialog.showDialog(_unity, title, message, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    GOWMessenger.sendDefaultDialogCallback(_unity, buttons[0]);
                }
            }, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    GOWMessenger.sendDefaultDialogCallback(_unity, buttons[1]);
                }
            });
        }
    }

}

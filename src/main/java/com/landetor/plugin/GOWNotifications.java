/*
 * Keeps track of received pushes and shows them in the status bar. State lives in the DataNode
 * under key_notifications. Its key_notifications_list entry maps each pushID to its JSON payload,
 * and key_current_notification holds the payload of the last clicked push. notificationRecieved
 * stores pushes that have an id and reports them through Client.PushSuccess. notificationClicked
 * moves a push from the list into the current slot, reports it through Client.PushReacted and
 * saves. sendNotification builds the system notification that opens GOWActivity. Methods that
 * touch storage call DataStorage.init(context) first, except getCurrentNotification.
 */
package com.landetor.plugin;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.landetor.plugin.data.DataNode;
import com.landetor.plugin.data.DataStorage;
import com.landetor.plugin.data.DataStorageNotInitializedException;
import com.landetor.plugin.events.Event;
import com.landetor.plugin.events.EventT1;
import com.landetor.plugin.events.listeners.EventListener;
import com.landetor.plugin.events.listeners.EventListenerT1;
import com.landetor.plugin.net.BitmapURLTask;
import com.landetor.plugin.net.Client;
import com.landetor.plugin.utils.JsonUtils;
import com.landetor.plugin.utils.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class GOWNotifications {
    /**
     * Extra key whose presence marks a tracked push. Its value also keys the stored list and seeds
     * the int notification id.
     */
    public static final String PUSH_ID_KEY = "pushID";
    /**
     * Written into stored payloads to hold the id derived from pushID.hashCode().
     */
    public static final String NOTIFICATION_ID_KEY = "notificationID";
    /**
     * Matched as a substring: any extra key containing gow_img is read as the picture URL.
     */
    public static final String NOTIFICATION_IMAGE_KEY = "gow_img";

    private static String TAG = "GOWNotifications";
    private static String NOTIFICATIONS_KEY = "key_notifications";
    private static String NOTIFICATIONS_LIST_KEY = "key_notifications_list";
    private static String NOTIFICATIONS_CURRENT_KEY = "key_current_notification";

    /**
     * Fired by addNotification after a push is put into the list, whether or not it was saved.
     */
    public static Event notificationAdded = new Event();
    public static EventT1<Bundle> notificationClicked = new EventT1<>();

    /**
     * Returns null when DataStorage throws DataStorageNotInitializedException, which is why
     * callers run DataStorage.init first.
     */
    private static DataNode getNotificationsNode() {
        DataNode notificationNode = null;
        try {
            notificationNode = DataStorage.getDataNode(NOTIFICATIONS_KEY, true);
        } catch (DataStorageNotInitializedException e) {
            LogUtils.e(TAG, e);
        }

        return notificationNode;
    }

    /**
     * With a non-empty pushID, the id becomes pushID.hashCode(), the delivery is reported and the
     * payload is stored and saved; the push is then shown only while Unity.isActive() is false.
     * For example, pushID "abc" gives id 97*961+98*31+99 = 96354, so a repeat of that push targets
     * the same system notification. Without a pushID key the push is shown at once and not stored.
     * An empty pushID stores nothing, but it is still shown under the random id while Unity is
     * inactive.
     */
    public static void notificationRecieved(final Context context, Bundle data) {
        String pushId = null;
        // Fallback id for pushes without a usable pushID. It is new on every call, so such
        // notifications do not replace one another.
        int notificationId = UUID.randomUUID().hashCode();
        try {
            JSONObject jsonData = JsonUtils.toJSON(data);
            if (jsonData.has(PUSH_ID_KEY)) {
                pushId = jsonData.getString(PUSH_ID_KEY);
                if (pushId != null && pushId.length() > 0) {
                    notificationId = pushId.hashCode();
                    jsonData.put(NOTIFICATION_ID_KEY, notificationId);

                    Client.PushSuccess(context, pushId);
                    addNotification(context, jsonData, true);
                }
            } else {
                sendNotification(context, notificationId, data);
            }

        } catch (JSONException e) {
            LogUtils.e(TAG, e);
        }

        if (pushId != null && !Unity.isActive()) {
            sendNotification(context, notificationId, data);
        }
    }

    public static void notificationClicked(final Context context, Bundle data) {
        notificationClicked(context, data, null);
    }

    /**
     * A non-empty pushID is reported and moved from the list into the current slot, and then
     * DataStorage.save is called with onDone. A JSONException or an uninitialized storage means
     * onDone is not called here.
     */
    public static void notificationClicked(final Context context, Bundle data, final EventListener onDone) {
        try {
            JSONObject jsonData = JsonUtils.toJSON(data);
            // A push without an id is not tracked; onDone still runs.
            String pushId = jsonData.has(PUSH_ID_KEY) ? jsonData.getString(PUSH_ID_KEY) : null;
            if (pushId != null && pushId.length() > 0) {
                Client.PushReacted(context, pushId);

                removeNotification(context, pushId);
                setCurrentNotification(context, jsonData);

                try {
                    Log.d(TAG, "SAVE NOTIFICATIONS");
                    DataStorage.save(onDone);
                } catch (DataStorageNotInitializedException e) {
                    LogUtils.e(TAG, e);
                }
            } else if (onDone != null) {
                onDone.doAction();
            }

        } catch (JSONException e) {
            LogUtils.e(TAG, e);
        }
    }

    /**
     * Looks up one stored payload by pushID, returning null when the list is absent or has no such
     * key.
     */
    public static JSONObject getNotification(final Context context, String pushId) {
        DataStorage.init(context);
        JSONObject pushes = getNotificationsNode().getJSONObject(NOTIFICATIONS_LIST_KEY);
        if (pushes == null) {
            return null;
        }

        Log.d(TAG, pushId + " :: " + pushes.toString());

        try {
            if (pushes.has(pushId)) {
                return pushes.getJSONObject(pushId);
            }
        } catch (JSONException e) {
            LogUtils.e(TAG, e);
        }

        return null;
    }

    /**
     * Copies every stored payload in the JSONObject's iteration order. With cleanAfter, the whole
     * list is removed and saved only after all entries are read. A JSONException on any entry
     * skips the clean and returns what was copied so far.
     */
    public static ArrayList<JSONObject> getNotifications(final Context context, boolean cleanAfter) {
        ArrayList<JSONObject> result = new ArrayList<JSONObject>();
        DataStorage.init(context);
        JSONObject pushes = getNotificationsNode().getJSONObject(NOTIFICATIONS_LIST_KEY);
        if (pushes != null) {
            Iterator<String> keys = pushes.keys();
            try {
                while(keys.hasNext()) {
                    String key = keys.next();

                    result.add(pushes.getJSONObject(key));
                }

                if (cleanAfter) {
                    cleanNotifications(context);
                }
            } catch (JSONException e) {
                LogUtils.e(TAG, e);
            }
        }
        return result;
    }

    /**
     * Reads pushID from data; if it is missing, the JSONException is logged and nothing is stored.
     * The payload replaces any earlier one with the same id. The list is written back with set,
     * which also covers a list that was just created.
     */
    public static void addNotification(final Context context, JSONObject data, boolean saveAfter) {
        DataStorage.init(context);
        try {
            String pushId = data.getString(PUSH_ID_KEY);
            JSONObject pushes = getNotificationsNode().getJSONObject(NOTIFICATIONS_LIST_KEY);
            if (pushes == null) {
                pushes = new JSONObject();
            }

            pushes.put(pushId, data);

            getNotificationsNode().set(NOTIFICATIONS_LIST_KEY, pushes);
            if (saveAfter) {
                try {
                    DataStorage.save();
                } catch (DataStorageNotInitializedException e) {
                    LogUtils.e(TAG, e);
                }
            }

            notificationAdded.doAction();
        } catch (JSONException e) {
            LogUtils.e(TAG, e);
        }
    }

    public static void addNotification(final Context context, JSONObject data) {
        addNotification(context, data, false);
    }

    /**
     * If the current slot holds this pushID, only that slot is cleared and the list is left alone.
     * Otherwise the id is removed from the list, and an absent list is stored as an empty one. A
     * current payload without pushID throws, so nothing is removed or saved.
     */
    public static void removeNotification(Context context, String pushId, boolean saveAfter) {
        DataStorage.init(context);
        JSONObject pushes = null;
        try {
            JSONObject notification = getCurrentNotification(context, false);
            if (notification != null && notification.getString(PUSH_ID_KEY).equals(pushId)) {
                removeCurrentNotification(context);
            } else {
                pushes =  getNotificationsNode().getJSONObject(NOTIFICATIONS_LIST_KEY);
                if (pushes == null) {
                    pushes = new JSONObject();
                } else {
                    pushes.remove(pushId);
                }

                getNotificationsNode().set(NOTIFICATIONS_LIST_KEY, pushes);
            }

            if (saveAfter) {
                DataStorage.save();
            }

        } catch (JSONException e) {
            LogUtils.e(TAG, e);
        } catch (DataStorageNotInitializedException e) {
            LogUtils.e(TAG, e);
        }
    }

    public static void removeNotification(Context context, String pushId) {
        removeNotification(context, pushId, false);
    }

    public static void setCurrentNotification(Context context, JSONObject jsonObject) {
        setCurrentNotification(context, jsonObject, false);
    }

    /**
     * notificationClicked passes saveAfter false here and calls DataStorage.save itself after both
     * changes.
     */
    public static void setCurrentNotification(Context context, JSONObject jsonObject, boolean saveAfter) {
        DataStorage.init(context);
        getNotificationsNode().set(NOTIFICATIONS_CURRENT_KEY, jsonObject);

        if (saveAfter) {
            try {
                DataStorage.save();
            } catch (DataStorageNotInitializedException e) {
                LogUtils.e(TAG, e);
            }
        }
    }

    public static void removeCurrentNotification(Context context) {
        removeCurrentNotification(context, false);
    }

    public static void removeCurrentNotification(Context context, boolean saveAfter) {
        DataStorage.init(context);
        getNotificationsNode().remove(NOTIFICATIONS_CURRENT_KEY);

        if (saveAfter) {
            try {
                DataStorage.save();
            } catch (DataStorageNotInitializedException e) {
                LogUtils.e(TAG, e);
            }
        }
    }

    /**
     * Does not call DataStorage.init, so storage must already be set up. With cleanAfter the slot
     * is cleared but not saved, while the payload read before clearing is still returned.
     */
    public static JSONObject getCurrentNotification(Context context, boolean cleanAfter) {
        JSONObject currentNotification = getNotificationsNode().getJSONObject(NOTIFICATIONS_CURRENT_KEY);
        if (cleanAfter) {
            removeCurrentNotification(context);
        }
        return currentNotification;
    }

    /**
     * Drops the whole list and saves at once, leaving the current slot untouched.
     */
    public static void cleanNotifications(Context context) {
        DataStorage.init(context);
        try {
            getNotificationsNode().remove(NOTIFICATIONS_LIST_KEY);
            DataStorage.save();
        } catch (DataStorageNotInitializedException e) {
            LogUtils.e(TAG, e);
        }
    }

    /**
     * id is both the PendingIntent request code and the notify id. Pushes with distinct ids
     * therefore get separate tap intents and separate notifications, while an equal id targets the
     * same notification.
     */
    public static void sendNotification(final Context context, final int id, Bundle data) {
        String launchClassName = GOWActivity.class.getCanonicalName();
        ComponentName comp = new ComponentName(context.getPackageName(), launchClassName);

        Log.d(TAG, "Notification id to int : " + id);

        // The tap opens GOWActivity in this package and carries every push extra, so GOWActivity
        // can find pushID there.
        Intent notificationIntent = new Intent().setComponent(comp);
        notificationIntent.putExtras(data);

        String title = data.getString("title");
        final String message = data.getString("subtitle");

        final PendingIntent pendingIntent = PendingIntent.getActivity(context, id, notificationIntent, 0);

        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(message);

        // Posting sits in a listener so that one step can run either at once or after the picture
        // download.
        final EventListener onFinishBuild = new EventListener() {
            @Override
            public void doAction() {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(id, notificationBuilder.build());
            }
        };

        String urlString = null;
        // When several keys contain gow_img, the last one visited in the Bundle's key iteration
        // wins.
        for (String key: data.keySet()){

            if (key.contains(NOTIFICATION_IMAGE_KEY)) {
                Log.d(TAG, "Picture key: " + key);
                urlString = data.getString(key);
            }
        }

        Log.d(TAG, "Picture URL: " + urlString);

        if (urlString == null) {
            onFinishBuild.doAction();
        } else {
            // The downloaded bitmap arrives in this callback. A null bitmap still posts the
            // notification, just without the big-picture style whose summary repeats the subtitle.
            new BitmapURLTask(new EventListenerT1<Bitmap>() {
                @Override
                public void doAction(Bitmap picture) {
                    if (picture != null) {
                        NotificationCompat.BigPictureStyle notificationStyle = new NotificationCompat.BigPictureStyle();

                        notificationStyle.setSummaryText(message);
                        notificationStyle.bigPicture(picture);

                        notificationBuilder.setStyle(notificationStyle);
                    } else {
                        Log.d(TAG, "Notification picture is empty");
                    }

                    onFinishBuild.doAction();
                }
            }).execute(urlString);
        }
    }

    /**
     * Cancels by the same int id given to notify, for example pushID.hashCode() for tracked
     * pushes.
     */
    public static void cancelNotification(final Context context, final int notificationId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }
}

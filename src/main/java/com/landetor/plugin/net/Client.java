/*
 * Sends JSON commands to a remote server on a background PostTask and stamps each request with the
 * stored game key and advertising ID. Post initialises DataStorage and reads those two settings.
 * It sends only when both are non-empty, and otherwise drops the request silently. The server base
 * URL comes from stored settings and falls back to the built-in default when absent. Push and its
 * two shortcuts build the payload that reports a push message as delivered or reacted to.
 */
package com.landetor.plugin.net;

import android.content.Context;

import com.landetor.plugin.data.DataStorage;
import com.landetor.plugin.data.DataStorageNotInitializedException;
import com.landetor.plugin.data.StoredSettings;
import com.landetor.plugin.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Client {
    private static final String TAG = "GOW.Unity.Client";
    private static final String DEFAULT_SERVER_URL = "https://api.landetor.com";

    private static String getServerUrl(Context context) {
        DataStorage.init(context);
        String result = DEFAULT_SERVER_URL;
        try {
            result = StoredSettings.getServer();
        } catch (DataStorageNotInitializedException e) { // never should be called at this point
            LogUtils.e(TAG, e);
        }
        // A missing or empty stored server, or a failed read that leaves the default in place,
        // results in the default URL.
        if (result == null || result.isEmpty()) {
            result = DEFAULT_SERVER_URL;
        }
        return result;
    }

    public static void Post(Context context, String command, JSONObject params) {
        try
        {
            DataStorage.init(context);
            String key = StoredSettings.getGameKey();
            String userID = StoredSettings.getAdvertisingID();
            if (key != null && !key.isEmpty() && userID != null && !userID.isEmpty()) {
                // params is modified in place, so the caller's object also gains the game and user
                // entries.
                params.put("game", key);
                params.put("user", userID);

                new PostTask().execute(new TaskParams(getServerUrl(context), command, params));
            }
        } catch (JSONException e) {
            LogUtils.e(TAG, e);
        } catch (DataStorageNotInitializedException e) { // never should be called at this point
            LogUtils.e(TAG, e);
        }
    }

    public static void PushSuccess(Context context, String pid) {
        Push(context, pid, true, false);
    }

    public static void PushReacted(Context context, String pid) {
        Push(context, pid, false, true);
    }

    public static void Push(Context context, String pid, boolean isDelivered, boolean isOpened) {
        try {
            JSONObject params = new JSONObject();

            // Both arrays are always sent, and the flags only decide whether each one holds pid.
            // For example, PushSuccess yields delivered [pid] and reacted [].
            JSONArray arr = new JSONArray();
            if (isDelivered)
                arr.put(pid);
            params.put("delivered", arr);

            arr = new JSONArray();
            if (isOpened)
                arr.put(pid);
            params.put("reacted", arr);

            Post(context, "sdk.push", params);
        } catch (JSONException e) {
            LogUtils.e(TAG, e);
        }
    }
}

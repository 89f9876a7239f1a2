/*
 * Packs plugin data into JSON strings and forwards each to Unity.send under a fixed message name,
 * with one static method per message type.
 */
package com.landetor.plugin;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.landetor.plugin.utils.JsonUtils;
import com.landetor.plugin.utils.LogUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GOWMessenger {
    private static String TAG = "GOWMessenger";

    /**
     * Converts the whole bundle with JsonUtils.toJSON and sends it as AndroidPushMessage.
     */
    public static void sendPushMessage(Bundle data) {
        JSONObject json = JsonUtils.toJSON(data);
        Log.d(TAG, "JSON: " + json.toString());
        Unity.send("AndroidPushMessage", json.toString());
    }

    /**
     * Wraps the push under a currentPushMessage key. If put throws, the error is logged and the
     * object is still sent, possibly as {}.
     */
    public static void sendCurrentPushMessage(Context context, JSONObject push) {
        JSONObject json = new JSONObject();
        try {
            json.put("currentPushMessage", push);
        } catch (JSONException e) {
            LogUtils.e(TAG, e);
        }
        Log.d(TAG, "AndroidCurrentPushMessage: JSON: " + json.toString());
        Unity.send("AndroidCurrentPushMessage", json.toString());
    }

    /**
     * Adds each push to a notifications array in list order, so an empty list sends
     * {"notifications":[]}.
     */
    public static void sendPushMessages(Context context, List<JSONObject> pushes) {
        JSONObject json = new JSONObject();
        try {
            JSONArray notifications = new JSONArray();

            for (JSONObject o: pushes) {
                notifications.put(o);
            }

            json.put("notifications", notifications);
        } catch (JSONException e) {
            LogUtils.e(TAG, e);
        }
        Log.d(TAG, "AndroidPushMessages: JSON: " + json.toString());
        Unity.send("AndroidPushMessages", json.toString());
    }

    /**
     * Sends the answer as {"response": response}. Because JSONObject.put drops the key for a null
     * value, a null response sends {}.
     */
    public static void sendDefaultDialogCallback(Context context, String response) {
        JSONObject json = new JSONObject();
        try {
            json.put("response", response);
        } catch (JSONException e) {
            LogUtils.e(TAG, e);
        }
        Log.d(TAG, "SendDefaultDialogCallback: JSON: " + json.toString());
        Unity.send("DefaultDialogCallback", json.toString());
    }
}

/*
 * Receives push broadcasts, logs their extras as JSON and passes the extras to
 * GOWNotifications.notificationRecieved, which stores or shows them.
 */
package com.landetor.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.landetor.plugin.utils.JsonUtils;

import org.json.JSONObject;

public class GOWBroadcastReceiver extends BroadcastReceiver {
    private static String TAG = "GOWBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        JSONObject json = JsonUtils.toJSON(intent.getExtras());
        Log.d(TAG, "Incoming intent extras : " + json.toString());

        GOWNotifications.notificationRecieved(context, intent.getExtras());
    }
}

/*
 * Gets a GCM token for the sender id in the intent's "gameId" extra, and passes it to Unity as
 * AndroidOnGCMToken.
 */
package com.landetor.plugin;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.landetor.plugin.utils.LogUtils;

import java.io.IOException;

/**
 * Gets a GCM token for the game id (the GCM sender id) that Plugin.requestGCMToken hands on, and
 * sends it to Unity.
 */
public class RegistrationIntentService extends IntentService {
    private static final String TAG = "GOW.Registration";

    public RegistrationIntentService() {
        // IntentService uses this name for its worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String senderId = intent.getStringExtra("gameId");
        try {
            String token = InstanceID.getInstance(this).getToken(senderId, "GCM");
            Log.i(TAG, "GCM token: " + token);
            Unity.send("AndroidOnGCMToken", token);
        } catch (IOException e) {
            LogUtils.e(TAG, e);
        }
    }
}

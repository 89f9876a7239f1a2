/*
 * Sets up the plugin for the game. The constructor initializes DataStorage with the activity and
 * stores the game key in StoredSettings. It then starts three steps in order: a background
 * advertising-id lookup, the start of RegistrationIntentService carrying the gameId, and
 * forwarding of any pushJson extra from the launch intent to Unity. A helper runs code on the
 * activity's UI thread and reports its exceptions to Unity under a given method name.
 */
package com.landetor.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.landetor.plugin.data.DataStorage;
import com.landetor.plugin.data.DataStorageNotInitializedException;
import com.landetor.plugin.data.StoredSettings;
import com.landetor.plugin.utils.LogUtils;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class Plugin {
    private static final String TAG = "GOW.Plugin";

    private String _gameId;
    private String _publicKey;

    public Activity _activity;
    private Context _context;
    private String _advertisingId;

    public Plugin(Activity activity, String gameKey, String gameId, String publicKey) {
        Log.i(TAG, "Plugin.constructor");

        // Initialized before the StoredSettings calls below, which declare
        // DataStorageNotInitializedException.
        DataStorage.init(activity);

        _activity = activity;
        // The application context is what the background thread and the service start use, rather
        // than the activity itself.
        _context = _activity.getApplicationContext();

        _gameId = gameId;

        try {
            StoredSettings.setGameKey(gameKey);
        } catch (DataStorageNotInitializedException e) {
            LogUtils.e(TAG, e);
        }

        _publicKey = publicKey;

        requestAdvertisingId();
        requestGCMToken();
        processNotification();
    }

    private void setGameId(String gameId) {

    }

    /**
     * Forwards the raw pushJson string from the launch intent as AndroidPushMessage. An intent
     * with no extras, no pushJson key or a null value sends nothing.
     */
    private void processNotification() {
        Intent intent = _activity.getIntent();

        if (intent == null || intent.getExtras() == null)
            return;

        if (!intent.getExtras().containsKey("pushJson"))
            return;

        String jsonPayload = intent.getExtras().getString("pushJson");
        if (jsonPayload != null)
            Unity.send("AndroidPushMessage", jsonPayload);
    }

    protected void runSafelyOnUiThread(Runnable r) {
        runSafelyOnUiThread(r, null);
    }

    /**
     * Wraps r so that any Exception it throws on the UI thread is caught and logged instead of
     * propagating. When methodName is given, the exception message is also sent to Unity under
     * that name.
     */
    public void runSafelyOnUiThread(final Runnable r, final String methodName) {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    r.run();
                } catch (Exception e) {
                    if (methodName != null) {
                        Unity.send(methodName, e.getMessage());
                    }
                    Log.e(TAG, "Exception running command on UI thread: " + e.getMessage());
                }
            }
        });
    }

    /**
     * getAdvertisingIdInfo blocks, so it runs on a new thread. The id is sent to Unity before it
     * is stored in StoredSettings. A failure at any step skips the steps after it, and
     * _advertisingId is written from that thread.
     */
    public void requestAdvertisingId() {
        Log.i(TAG, "Plugin.requestAdvertisingId");

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.i(TAG, "AdvertaisingID requested");
                    _advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(_context).getId();
                    Log.i(TAG, "AdvertisingID: " + _advertisingId);
                    Unity.send("AndroidOnAdvertisingId", _advertisingId);

                    StoredSettings.setAdvertisingID(_advertisingId);
                } catch (IllegalStateException | GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException | IOException e) {
                    LogUtils.e(TAG, e);
                } catch (DataStorageNotInitializedException e) {
                    LogUtils.e(TAG, e);
                }
            }
        }).start();
    }

    /**
     * Starts RegistrationIntentService with a gameId extra, so _gameId must be assigned first, as
     * the constructor does.
     */
    public void requestGCMToken() {
        Log.i(TAG, "Plugin.GCM requested");
        Intent intent = new Intent(_context, RegistrationIntentService.class);
        intent.putExtra("gameId", _gameId);
        _context.startService(intent);
    }
}

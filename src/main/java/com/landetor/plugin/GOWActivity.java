/*
 * Routes taps on the plugin's notifications into the host app. The activity takes the intent it
 * was started or re-delivered with, and reports a tap on a tracked push through
 * GOWNotifications.notificationClicked. It then opens the package's launcher activity with the
 * same extras. onNewIntent and onResume both resolve the current intent and then clear it with
 * setIntent(null), so each delivered intent is handled once. While Unity.isLaunched() is true, the
 * activity from Unity.getActivity() replaces this one as the context for click handling and the
 * launcher lookup.
 */
package com.landetor.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.landetor.plugin.events.listeners.EventListener;
import com.landetor.plugin.utils.LogUtils;

import java.util.Set;

public class GOWActivity extends Activity {
    private static String TAG = "GOWActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate called!");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent:: Resolve intent");
        resolveIntent(intent);

        // Consumed here, so the onResume that follows does not resolve it again.
        setIntent(null);
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume:: Resolve intent");

        if (getIntent() == null) {
            Log.d(TAG, "onResume:: INTENT IS NULL");
        } else {
            resolveIntent(getIntent());
            // A later resume of this activity must not record the click again.
            setIntent(null);
        }

        super.onResume();
    }

    /**
     * Picks the context for resolution: this activity by default, or the activity returned by
     * Unity.getActivity() once Unity.isLaunched() reports true.
     */
    private void resolveIntent(Intent intent) {
        Activity activity = this;
        if (Unity.isLaunched()) {
            activity = Unity.getActivity();
        }

        Log.d(TAG, activity.getClass().toString());
        resolveIntent(activity, intent);
    }

    private void resolveIntent(final Context context, final Intent intent) {
        if (intent == null) {
            Log.d(TAG, "resolveIntent:: INTENT IS NULL");
            return;
        }

        if (intent.getExtras() == null) {
            Log.d(TAG, "resolveIntent:: Intent extras is null");
            return;
        }

        Set<String> keys = intent.getExtras().keySet();

        // A pushID extra marks a tap on a tracked push. For those, the main activity is started
        // only from the listener handed to notificationClicked, so the launch waits until that
        // listener is invoked. Intents without pushID go straight to the main activity.
        if (keys.contains(GOWNotifications.PUSH_ID_KEY)) {
            Log.d(TAG, "resolveIntent:: SendPushMessage: " + intent.getExtras().getString("title"));

            EventListener onSavedListener = new EventListener() {
                @Override
                public void doAction() {
                    StartMainActivity(context, intent);
                }
            };

            GOWNotifications.notificationClicked(context, intent.getExtras(), onSavedListener);

            Log.d(TAG, "resolveIntent:: SendPushMessage finished");

        } else {
            StartMainActivity(context, intent);
        }
    }

    /**
     * Finds the launcher activity's class name through the package manager and starts it with the
     * incoming extras copied over. startActivity is called on this activity even when context is
     * the Unity activity. If Class.forName cannot load the class, the error is logged and nothing
     * starts.
     */
    private void StartMainActivity(Context context, Intent intent) {
        Class<?> clasz;
        try {
            Log.d(TAG, context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent().getClassName());
            clasz = Class.forName(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent().getClassName());
            final Intent mainAppIntent = new Intent(context, clasz);
            mainAppIntent.putExtras(intent.getExtras());
            startActivity(mainAppIntent);
        } catch (ClassNotFoundException e) {
            LogUtils.e(TAG, e);
        }
    }
}

/*
 * Runs the plug-in's whole startup once and prints what happened. A local GameServer is started
 * and seeded with properties and an ad, and the Unity activity is created. The game script's init
 * calls are made, and the services they queue are run by hand. The run then waits for SDK init,
 * loads an ad, and prints the properties, the user name, every message sent to Unity and every
 * request the server got. settle never fails, so a step that times out only shows up as missing
 * output.
 */
package com.landetor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.landetor.plugin.RegistrationIntentService;
import com.landetor.plugin.Unity;
import com.landetor.sdk.LandeTor;
import com.landetor.stubs.GameServer;
import com.landetor.unityplugin.LandeTorProxy;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.x3m.plugin.common.CommonPlugin;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays the engine's and a game script's part, with Robolectric as the Android host.
 * It asserts nothing; README's example command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        GameServer server = new GameServer();
        // start returns the server's base URL; putting it in LandeTor.server sends every later SDK
        // post to this local server, so it must happen before any init call.
        LandeTor.server = server.start();
        // Seeds what the server holds before the game starts, so the sdk.init and sdk.ad answers
        // already carry these values.
        server.properties.put("adsEnabled", true);
        server.ad = new JSONObject().put("camp", "welcome").put("title", "Welcome pack").put("message", "Gems for new players")
                .put("url", "market://details?id=com.obvavo.dx")
                .put("portrait_image", server.imageUrl("welcome-portrait.png"))
                .put("landscape_image", server.imageUrl("welcome-landscape.png"));

        // The engine starts its activity.
        Application app = RuntimeEnvironment.getApplication();
        // setup drives the activity through create, start and resume, so the plug-in sees a
        // foreground game before the script's calls below.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();

        // A game script's start.
        Unity.init(server.url(), "example-game-key", "example-sender", "example-api-key");
        LandeTorProxy.instance();
        LandeTorProxy.initialize("example-game", "google", "", "LandeTorListener", "1.0", false, false);
        Unity.requestNotifications(false);

        // Android runs the service that the push plug-in started.
        Intent service;
        // Robolectric only records started services, so each queued intent is run here in turn, on
        // this thread, until the queue is empty; handleIntent calls onHandleIntent directly.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildIntentService(RegistrationIntentService.class, service).create().handleIntent();
        }
        // Both conditions must hold, so this waits past the sdk.init answer until the advertising
        // id message has also reached Unity, or 10 s pass.
        settle(() -> LandeTor.IsSdkInitalized() && sent("AndroidOnAdvertisingId"));

        LandeTorProxy.instance().loadAd();
        // Either outcome ends the wait, because a failed load still answers the script.
        settle(() -> sent("Internal_OnAdLoaded") || sent("Internal_OnAdLoadFailed"));
        System.out.println("getProperties() = " + LandeTorProxy.instance().getProperties());
        System.out.println("GetUserName() = " + CommonPlugin.instance().GetUserName());

        System.out.println("\nUnity was sent:");
        // Messages to Unity are read back from the log under UnityPlayer.TAG, the same source that
        // sent uses.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            System.out.println("  " + item.msg);
        }
        System.out.println("\nThe server stand-in received:");
        for (GameServer.Request request : server.received) {
            System.out.println("  " + request);
        }
        server.stop();
    }

    /**
     * True when any logged Unity message contains ".method: "; for example, method
     * Internal_OnAdLoaded matches a message with ".Internal_OnAdLoaded: " in it.
     */
    private static boolean sent(String method) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            if (item.msg.contains("." + method + ": ")) return true;
        }
        return false;
    }

    /** Lets the main looper and the background work run until the condition holds, 10 s at most. */
    private static void settle(BooleanSupplier condition) throws InterruptedException {
        // A 10 000 ms deadline; when it passes the loop just ends and the caller goes on.
        long end = System.currentTimeMillis() + 10000;
        // do-while idles the looper at least once even if the condition already holds, so posted
        // answers are still delivered.
        do {
            // Idling runs what background work has posted to the main thread, such as HTTP
            // answers; the sleep gives those threads time between passes.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (!condition.getAsBoolean() && System.currentTimeMillis() < end);
    }
}

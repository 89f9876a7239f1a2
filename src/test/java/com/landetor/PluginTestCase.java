/*
 * Gives each test a fresh plug-in world. Before every test the plug-ins' static fields are set
 * back to null, a new GameServer is started and made LandeTor's server, and the Unity activity is
 * created. After the test the server is stopped. Subclasses then use initializeSdk to start the
 * SDK, await to run the main looper until a condition holds, and heard to read what was sent to
 * Unity.
 */
package com.landetor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.landetor.plugin.GOWNotifications;
import com.landetor.plugin.Unity;
import com.landetor.plugin.data.DataStorage;
import com.landetor.plugin.events.Event;
import com.landetor.sdk.LandeTor;
import com.landetor.stubs.GameServer;
import com.landetor.unityplugin.LandeTorProxy;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Each test: the plug-ins' static state as at a fresh start, the server stand-in running, and the
 * Unity stand-in's activity current.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestCase {
    protected Application app;
    protected GameServer server;
    protected ActivityController<UnityPlayerActivity> game;

    @Before
    public void startServerAndGame() throws Exception {
        // getDeclaredField needs the exact private field names, and set(null, null) needs
        // reference fields; a renamed or primitive field fails the test in setup.
        clearStatics(DataStorage.class, "_sharedPref", "_children");
        clearStatics(LandeTor.class, "instance", "androidProjectID");
        clearStatics(LandeTorProxy.class, "INSTANCE");
        // A new Event drops listeners added by earlier tests.
        GOWNotifications.notificationAdded = new Event();
        app = RuntimeEnvironment.getApplication();
        server = new GameServer();
        // Must come before startGame so every request the game makes goes to this server.
        LandeTor.server = server.start();
        startGame(new Intent(app, UnityPlayerActivity.class));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The engine starting its activity, as the launcher or a push opens it. */
    protected void startGame(Intent launch) throws Exception {
        // Cleared here rather than in setup, so a test that calls startGame again, for example
        // with a push intent, also starts from fresh Unity bindings.
        clearStatics(Unity.class, "_unityPlayerClass", "_sendMessageMethod", "_unity", "_plugin", "_foregroundChecker");
        // setup drives the activity through create, start and resume.
        game = Robolectric.buildActivity(UnityPlayerActivity.class, launch).setup();
    }

    private static void clearStatics(Class<?> type, String... names) throws Exception {
        for (String name : names) {
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Unity's start of the SDK: instance(), then initialize(...), until the init answer is in. */
    protected static LandeTorProxy initializeSdk() throws InterruptedException {
        LandeTorProxy proxy = LandeTorProxy.instance();
        // The empty-string arguments of Example are replaced here by a project id and a version,
        // so requests carry those values.
        LandeTorProxy.initialize("game-1", "google", "project-9", "LandeTorListener", "2.0", false, false);
        await(LandeTor::IsSdkInitalized);
        return proxy;
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The condition is checked after each idle, so answers posted to the main thread are
            // delivered before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Unlike Example.settle, passing the 10 s deadline fails the test.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** What Unity was sent as this method, in order. */
    protected static List<String> heard(String method) {
        List<String> messages = new ArrayList<>();
        // Example: a logged message ending ".AndroidOnGCMToken: tok" adds "tok" for method
        // AndroidOnGCMToken.
        String marker = "." + method + ": ";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            int at = item.msg.indexOf(marker);
            // A message without the marker is skipped, and each matching message adds one entry in
            // log order.
            if (at >= 0) {
                messages.add(item.msg.substring(at + marker.length()));
            }
        }
        return messages;
    }
}

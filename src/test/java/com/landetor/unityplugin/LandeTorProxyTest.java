/*
 * Tests the Unity-facing LandeTorProxy. initialize posts an sdk.init body with the game, store,
 * "unity" platform, version, nonPersonal flag and the id from GOWUserIdStorage. Only after the
 * server answers does the SDK count as initialized and send Internal_OnInitialized,
 * Internal_OnConnected, and a com.landetor.action.Response broadcast. Each later proxy call posts
 * one sdk.event body. Calls made before initialization, and a purchase with a comma in its price,
 * post no event. listen captures the broadcasts, and events indexes the event bodies by name.
 */
package com.landetor.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.landetor.PluginTestCase;
import com.landetor.plugin.data.GOWUserIdStorage;
import com.landetor.sdk.LandeTor;
import com.landetor.stubs.GameServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class LandeTorProxyTest extends PluginTestCase {

    /** The SDK's broadcast answers to the app's components. */
    private List<Intent> listen() {
        // The list fills as broadcasts arrive after this method returns, so callers await its size
        // instead of reading it at once.
        final List<Intent> answers = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, new IntentFilter("com.landetor.action.Response"));
        return answers;
    }

    /**
     * A later body with the same event name overwrites an earlier one. The two purchase calls
     * therefore yield 11 bodies but only 10 keys.
     */
    private Map<String, JSONObject> events() {
        Map<String, JSONObject> events = new HashMap<>();
        for (JSONObject body : server.bodies("sdk.event")) {
            events.put(body.optString("event"), body);
        }
        return events;
    }

    @Test
    public void initializeTellsUnityAndTheAppsComponents() throws Exception {
        List<Intent> answers = listen();
        LandeTorProxy.instance();
        // With the last argument true, the init body has nonPersonal true. The empty third
        // argument leaves projectId out of the init body.
        LandeTorProxy.initialize("game-1", "google", "", "LandeTorListener", "2.0", false, true);
        assertNotNull(LandeTor.getInstance());
        // Right after initialize the SDK is not yet initialized; that changes only once the
        // server's answer arrives.
        assertFalse(LandeTor.IsSdkInitalized());

        await(() -> !answers.isEmpty());
        assertTrue(LandeTor.IsSdkInitalized());
        assertEquals(1, heard("Internal_OnInitialized").size());
        assertEquals("true", heard("Internal_OnConnected").get(0));
        assertEquals("com.landetor.initfinish", answers.get(0).getStringExtra("gow_type"));

        JSONObject init = server.bodies("sdk.init").get(0);
        assertEquals("game-1", init.getString("game"));
        assertEquals("google", init.getString("store"));
        assertEquals("unity", init.getString("platform"));
        assertEquals("2.0", init.getString("version"));
        assertTrue(init.getBoolean("nonPersonal"));
        assertFalse(init.has("projectId"));
        String[] user = new String[1];
        GOWUserIdStorage.getUserId(id -> user[0] = id);
        assertEquals(user[0], init.getString("user"));
    }

    @Test
    public void eachCallSendsOneEventWithItsArguments() throws Exception {
        LandeTorProxy proxy = initializeSdk();
        proxy.setPushNotificationsEnable("true");
        proxy.reportError("boom", "at Game.update");
        proxy.acquire("gems", 5, "shop", 2, "menu");
        proxy.converting("{\"gold\":10}", "forge");
        proxy.consume("gold", 3, "upgrade", 30, "forge");
        proxy.profile("{\"level\":4}");
        proxy.updateToken("token-1", "gcm");
        proxy.purchase("gem_pack", "USD", "1.99");
        proxy.inAppPurchased("gem_pack", "1.99", "USD", "t-2", "receipt-2");
        proxy.pushReacted("camp-3");
        // The six-argument purchase with a final "true" also triggers verification. The stub's
        // answer comes back to Unity as Internal_OnPurchaseVerified with verifyState "invalid".
        proxy.purchase("coin_pack", "EUR", "0.99", "t-1", "receipt-1", "true");

        await(() -> server.bodies("sdk.event").size() == 11);
        Map<String, JSONObject> events = events();
        assertEquals(10, events.size());
        assertTrue(events.get("pushNotificationsEnable").getBoolean("enabled"));
        JSONObject acquire = events.get("acquire");
        assertEquals(5, acquire.getLong("amount"));
        assertEquals(2, acquire.getLong("number"));
        // The events carry projectId "project-9" even though the init body in the first test had
        // none.
        assertEquals("project-9", acquire.getString("projectId"));
        assertEquals(30, events.get("consume").getLong("amount"));
        assertEquals("{\"level\":4}", events.get("profile").getString("paramsJson"));
        assertEquals(1.99, events.get("inAppPurchased").getDouble("price"), 0);
        assertEquals("camp-3", events.get("pushReacted").getString("camp"));

        await(() -> !heard("Internal_OnPurchaseVerified").isEmpty());
        assertEquals("{\"transactionID\":\"t-1\",\"verifyState\":\"invalid\"}", heard("Internal_OnPurchaseVerified").get(0));
    }

    @Test
    public void serverTimeAndPropertiesComeFromTheInitAnswer() throws Exception {
        // The server's clock runs one hour ahead. getServerTime returns milliseconds as a string
        // that should sit about 3600000 above the device clock, within 5 seconds.
        server.clockOffset = 3600000;
        server.properties.put("adsEnabled", true);
        LandeTorProxy proxy = initializeSdk();
        long serverTime = Long.parseLong(proxy.getServerTime());
        assertTrue(Math.abs(serverTime - System.currentTimeMillis() - 3600000) < 5000);
        assertEquals("{\"adsEnabled\":true}", proxy.getProperties());
    }

    @Test
    public void broadcastRequestsAreAnswered() throws Exception {
        server.properties.put("adsEnabled", false);
        List<Intent> answers = listen();
        LandeTorProxy proxy = initializeSdk();
        await(() -> answers.size() == 1);

        // Each test_ broadcast request gets its own answer. An init request is answered with
        // initfinish; a user-status request is answered with userstatus and carries adsEnabled
        // from the server properties. An ad-show request produces an extAdAction event with a
        // price and an ad platform.
        proxy.test_BroadcastInitRequest();
        await(() -> answers.size() == 2);
        assertEquals("com.landetor.initfinish", answers.get(1).getStringExtra("gow_type"));

        proxy.test_BroadcastUserStatusRequest();
        await(() -> answers.size() == 3);
        assertEquals("com.landetor.userstatus", answers.get(2).getStringExtra("gow_type"));
        assertFalse(answers.get(2).getBooleanExtra("adsEnabled", true));

        proxy.test_BroadcastShowAdRequest();
        await(() -> events().containsKey("extAdAction"));
        assertEquals(0.05, events().get("extAdAction").getDouble("price"), 0);
        assertEquals("fyber", events().get("extAdAction").getString("adPlatform"));
    }

    @Test
    public void branches() throws Exception {
        // Before initialization, acquire posts nothing, properties are "{}", and the server time
        // equals the device clock.
        LandeTorProxy proxy = LandeTorProxy.instance();
        proxy.acquire("gems", 5, "shop", 2, "menu");
        assertEquals("{}", proxy.getProperties());
        assertTrue(Math.abs(Long.parseLong(proxy.getServerTime()) - System.currentTimeMillis()) < 5000);

        // Starting and then stopping a server gives a URL with nothing listening, so init reports
        // Internal_OnConnected "false".
        GameServer gone = new GameServer();
        LandeTor.server = gone.start();
        gone.stop();
        initializeSdk();
        assertEquals("false", heard("Internal_OnConnected").get(0));

        LandeTor.server = server.url();
        List<Intent> answers = listen();
        initializeSdk();
        // The price "1,99" posts no event, and this user-status request gets no answer. The
        // awaited state holds only the two initfinish broadcasts and the pushReacted event.
        proxy.purchase("gem_pack", "USD", "1,99");
        proxy.test_BroadcastUserStatusRequest();
        proxy.test_BroadcastInitRequest();
        proxy.pushReacted("camp-3");
        await(() -> answers.size() == 2 && server.bodies("sdk.event").size() == 1);
        assertEquals("com.landetor.initfinish", answers.get(1).getStringExtra("gow_type"));
        assertEquals("pushReacted", server.bodies("sdk.event").get(0).getString("event"));
    }
}

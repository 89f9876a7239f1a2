/*
 * Exercises the push plugin under Robolectric: Unity.init storing settings and messaging Unity; an
 * incoming push being reported to the server, stored, and then either handed to Unity or posted as
 * a system notification depending on whether the game is paused; taps routed through GOWActivity;
 * Unity's requests; default dialogs; user ids; and nested data storage. The helpers build a push
 * intent, broadcast it, and read back the posted notifications. State comes from PluginTestCase
 * fields: server records request bodies, heard returns Unity messages by name in arrival order,
 * and game drives the Unity activity. Tests that read the advertising id must go through
 * initPlugin, because that id is stored only after init returns.
 */
package com.landetor.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.landetor.PluginTestCase;
import com.landetor.plugin.data.DataStorage;
import com.landetor.plugin.data.DataStorageNotInitializedException;
import com.landetor.plugin.data.GOWUserIdStorage;
import com.landetor.plugin.data.StoredSettings;
import com.unity3d.player.UnityPlayerActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class PushPluginTest extends PluginTestCase {

    /**
     * The advertising id is written some time after Unity.init returns. Waiting for it here
     * matters because the "user" field of every sdk.push report is compared against it.
     */
    private void initPlugin() throws Exception {
        Unity.init(server.url(), "game-key", "sender-7", "api-key");
        await(() -> storedAdvertisingId() != null);
    }

    /**
     * Turns the checked exception into an AssertionError so the lookup can be used inside await
     * lambdas. It fails the test if it runs before Unity.init has initialized StoredSettings.
     */
    private static String storedAdvertisingId() {
        try {
            return StoredSettings.getAdvertisingID();
        } catch (DataStorageNotInitializedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Addresses the receive action to this app's own package so the plugin's receiver gets it. A
     * null pushId leaves the pushID extra out, which errorPaths uses to send a push that has no
     * id.
     */
    private Intent push(String pushId) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("title", "Sale").putExtra("subtitle", "Gems at half price");
        return pushId == null ? push : push.putExtra("pushID", pushId);
    }

    /**
     * The await has an always-true condition, so it acts only as a pause between sending the
     * broadcast and the caller's assertions.
     */
    private void receive(Intent push) throws Exception {
        app.sendBroadcast(push);
        await(() -> true);
    }

    /**
     * Reads every notification posted through the shadow notification manager, including ones not
     * yet cancelled.
     */
    private List<Notification> shown() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void initStoresSettingsAndTellsUnity() throws Exception {
        // The pushJson extra on the launching intent is forwarded to Unity unchanged as
        // AndroidPushMessage once init runs.
        startGame(new Intent(app, UnityPlayerActivity.class).putExtra("pushJson", "{\"pushID\":\"p0\"}"));
        Unity.init(server.url(), "game-key", "sender-7", "api-key");

        assertEquals(server.url(), StoredSettings.getServer());
        assertEquals("game-key", StoredSettings.getGameKey());
        assertEquals("{\"pushID\":\"p0\"}", heard("AndroidPushMessage").get(0));
        assertEquals(1, heard("Inited").size());

        await(() -> storedAdvertisingId() != null);
        assertEquals(storedAdvertisingId(), heard("AndroidOnAdvertisingId").get(0));

        // Robolectric only records a started service and does not run it. The test therefore
        // checks that init asked for RegistrationIntentService with the sender id in the "gameId"
        // extra, and then drives the service by hand.
        Intent registration = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());
        assertEquals("sender-7", registration.getStringExtra("gameId"));
        // Running the service's intent is what produces the single AndroidOnGCMToken message.
        Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().handleIntent();
        assertEquals(1, heard("AndroidOnGCMToken").size());
    }

    @Test
    public void pushInFrontIsReportedStoredAndSentToUnity() throws Exception {
        initPlugin();
        // The game is not paused, so this push counts as arriving in front: it goes to Unity and
        // is not posted to the tray.
        receive(push("p1"));

        await(() -> !server.bodies("sdk.push").isEmpty());
        JSONObject report = server.bodies("sdk.push").get(0);
        assertEquals("game-key", report.getString("game"));
        assertEquals(storedAdvertisingId(), report.getString("user"));
        // A delivery report lists the id under "delivered" and leaves "reacted" empty. A tap later
        // produces a second report with the id under "reacted".
        assertEquals("p1", report.getJSONArray("delivered").getString(0));
        assertEquals(0, report.getJSONArray("reacted").length());

        assertTrue(heard("AndroidPushMessages").get(0).contains("\"pushID\":\"p1\""));
        assertEquals(1, heard("AndroidCurrentPushMessage").size());
        // The push is kept in storage even though Unity already got it.
        assertNotNull(GOWNotifications.getNotification(app, "p1"));
        assertTrue(shown().isEmpty());
    }

    @Test
    public void pushBehindIsShownWithItsPicture() throws Exception {
        initPlugin();
        // Pausing the game makes the next push count as arriving behind, so it is posted as a
        // notification and nothing is sent to Unity.
        game.pause();
        receive(push("p2").putExtra("gow_img", server.imageUrl("sale.png")));

        await(() -> !shown().isEmpty());
        Notification notification = shown().get(0);
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        // This template shows that the gow_img URL was downloaded and used as a big picture.
        assertEquals("android.app.Notification$BigPictureStyle", notification.extras.getString(Notification.EXTRA_TEMPLATE));
        assertTrue(heard("AndroidPushMessages").isEmpty());
        assertNotNull(GOWNotifications.getNotification(app, "p2"));
    }

    @Test
    public void tapReportsReactedMakesCurrentAndStartsTheGame() throws Exception {
        initPlugin();
        game.pause();
        Intent push = push("p3");
        receive(push);

        // Simulates a tap by launching GOWActivity with the same extras the push carried.
        ActivityController<GOWActivity> tap = Robolectric.buildActivity(GOWActivity.class, new Intent(app, GOWActivity.class).putExtras(push)).setup();

        // The second sdk.push body is the reaction report; the first one is the delivery report.
        await(() -> server.bodies("sdk.push").size() == 2);
        assertEquals("p3", server.bodies("sdk.push").get(1).getJSONArray("reacted").getString(0));
        // After a tap, the push becomes the current notification and is removed from the stored
        // list.
        assertEquals("p3", GOWNotifications.getCurrentNotification(app, false).getString("pushID"));
        assertTrue(GOWNotifications.getNotifications(app, false).isEmpty());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("p3", started.getStringExtra("pushID"));

        // A plain pause and resume starts nothing, so the tapped push is not replayed. A new
        // intent carrying p6 starts the game once, with p6.
        tap.pause().resume();
        assertNull(shadowOf(app).getNextStartedActivity());
        tap.pause().newIntent(new Intent(app, GOWActivity.class).putExtras(push("p6"))).resume();
        assertEquals("p6", shadowOf(app).getNextStartedActivity().getStringExtra("pushID"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void unityRequestsCancelsAndRemovesNotifications() throws Exception {
        initPlugin();
        game.pause();
        receive(push("p4"));
        receive(push("p5"));
        // Makes p5 current while p4 stays in the list, so the later requests have one of each.
        GOWNotifications.setCurrentNotification(app, GOWNotifications.getNotification(app, "p5"), true);

        // cancelNotification only removes the tray entry (two posted, one left) and keeps the
        // stored push. removeNotification is what deletes the stored push.
        Unity.cancelNotification("p4");
        assertEquals(1, shown().size());
        Unity.removeNotification("p4");
        assertNull(GOWNotifications.getNotification(app, "p4"));

        // After the call with true, nothing is left: the following call with false answers with an
        // empty current push and an empty list.
        Unity.requestNotifications(true);
        assertTrue(heard("AndroidCurrentPushMessage").get(0).contains("\"pushID\":\"p5\""));
        assertTrue(heard("AndroidPushMessages").get(0).contains("\"pushID\":\"p5\""));
        Unity.requestNotifications(false);
        assertEquals("{}", heard("AndroidCurrentPushMessage").get(1));
        assertEquals("{\"notifications\":[]}", heard("AndroidPushMessages").get(1));
    }

    @Test
    public void defaultDialogAnswersWithTheButtonsText() throws Exception {
        initPlugin();
        // With two labels, the second one sits on the negative button, and the callback carries
        // the clicked button's text as "response".
        Unity.showDefaultDialog("Quit?", "Progress is saved", new String[]{"Yes", "No"});
        await(() -> true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> true);
        assertEquals("{\"response\":\"No\"}", heard("DefaultDialogCallback").get(0));

        // With a single label, the negative button is hidden and the positive button carries that
        // label.
        Unity.showDefaultDialog("Saved", "Done", new String[]{"Fine"});
        await(() -> true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> true);
        assertEquals("{\"response\":\"Fine\"}", heard("DefaultDialogCallback").get(1));
    }

    @Test
    public void userIdIsMadeOnceAndCanBeSet() {
        String[] ids = new String[2];
        // The first call creates an id and the second call gets the same one, so ids are made
        // once.
        GOWUserIdStorage.getUserId(id -> ids[0] = id);
        GOWUserIdStorage.getUserId(id -> ids[1] = id);
        assertNotNull(ids[0]);
        assertEquals(ids[0], ids[1]);

        // setUserId reports success, and later getUserId calls return the new value.
        assertTrue(GOWUserIdStorage.setUserId("user-42"));
        GOWUserIdStorage.getUserId(id -> ids[0] = id);
        assertEquals("user-42", ids[0]);
    }

    @Test
    public void nestedNodeEditsAreSaved() throws Exception {
        DataStorage.init(app);
        // Passing true creates missing nodes. Saving writes each top-level node as JSON under its
        // key in the preferences named by GOW_DATA_KEY, so "progress" holds
        // {"level":{"stars":"3"}}.
        DataStorage.getDataNode("progress", true).getNode("level", true).set("stars", "3");
        DataStorage.save();
        String saved = app.getSharedPreferences(DataStorage.GOW_DATA_KEY, Context.MODE_PRIVATE).getString("progress", null);
        assertEquals("{\"level\":{\"stars\":\"3\"}}", saved);
    }

    @Test
    public void errorPaths() throws Exception {
        // Reading settings before init throws, yet a push received at that point is still stored.
        assertThrows(DataStorageNotInitializedException.class, StoredSettings::getGameKey);
        receive(push("p0"));
        assertNotNull(GOWNotifications.getNotification(app, "p0"));

        initPlugin();
        // A push without an id is posted, which makes two tray entries (p0 and this one), but it
        // is not stored, so the list holds only p0.
        receive(push(null));
        assertEquals(2, shown().size());
        assertEquals(1, GOWNotifications.getNotifications(app, false).size());

        // GOWActivity still starts the Unity activity when the pushID extra is missing or empty.
        Robolectric.buildActivity(GOWActivity.class, new Intent(app, GOWActivity.class).putExtra("title", "Sale")).setup();
        assertEquals(UnityPlayerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Robolectric.buildActivity(GOWActivity.class, new Intent(app, GOWActivity.class).putExtra("pushID", "")).setup();
        assertEquals(UnityPlayerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // An empty button array shows no dialog at all, and the earlier Inited message is still on
        // record.
        Unity.showDefaultDialog("Empty", "No buttons", new String[0]);
        await(() -> true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(heard("Inited").isEmpty());
    }
}

/*
 * Tests CommonPlugin's Unity bridge. It covers an alert prompt that sends the typed text or a
 * cancel, a user name taken from a "com.google" account or the device model, a UDID readable only
 * while external storage is mounted, and the write-permission flow through PermissionActivity.
 * That flow reports at once if the permission is held. Otherwise it shows an explanation dialog,
 * then the system request, then on denial either a retry dialog, a settings dialog that opens the
 * app's details page, or an error dialog after returning from settings. ShadowAlertDialog.reset is
 * called between steps because dialog() accepts whatever dialog is latest.
 */
package com.x3m.plugin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import com.landetor.PluginTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class CommonPluginTest extends PluginTestCase {
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Any non-null latest dialog satisfies the wait. Without a reset beforehand, it can return the
     * previous dialog instead of the new one.
     */
    private static AlertDialog dialog() throws InterruptedException {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) throws InterruptedException {
        dialog.getButton(button).performClick();
        await(() -> true);
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * RequestWritePermission only starts PermissionActivity. Robolectric records that start, and
     * the test builds and sets up the screen from the recorded intent.
     */
    private PermissionActivity requestWritePermission() {
        CommonPlugin.instance().RequestWritePermission();
        Intent started = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(PermissionActivity.class, started).setup().get();
    }

    @Test
    public void alertPromptSendsTheTextOrItsCancel() throws Exception {
        // The default text "Jo" is replaced by typing before OK, so the message carries the edited
        // text.
        CommonPlugin.instance().showAlertPrompt("Name", "Your name?", "name", "Jo", "OK", "Cancel");
        AlertDialog prompt = dialog();
        ((EditText) shadowOf(prompt).getView()).setText("Jane");
        click(prompt, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Jane", heard("promptFinishedWithText").get(0));

        CommonPlugin.instance().showAlertPrompt("Name", "Your name?", "name", "Jo", "OK", "Cancel");
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, heard("promptCancelled").size());

        ShadowAlertDialog.reset();
        // An empty cancel label hides the negative button, yet cancelling the dialog still sends
        // promptCancelled.
        CommonPlugin.instance().showAlertPrompt("Name", "Your name?", "name", "Jo", "OK", "");
        AlertDialog noCancel = dialog();
        assertEquals(View.GONE, noCancel.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        noCancel.cancel();
        await(() -> heard("promptCancelled").size() == 2);
    }

    @Test
    public void userNameIsTheGoogleAccountsOrTheModel() {
        // With no accounts the name is Build.MODEL. With a "com.google" account, it is the part of
        // the account name before the at sign.
        assertEquals(Build.MODEL, CommonPlugin.instance().GetUserName());
        shadowOf(AccountManager.get(app)).addAccount(new Account("jane.doe@gmail.com", "com.google"));
        assertEquals("jane.doe", CommonPlugin.instance().GetUserName());
    }

    @Test
    public void udidIsKeptWhileStorageIsMounted() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CommonPlugin.instance().SetUserUDID("udid-1");
        assertEquals("udid-1", CommonPlugin.instance().GetUserUDID());

        // The stored UDID is still set, but it reads as an empty string while storage is
        // unmounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals("", CommonPlugin.instance().GetUserUDID());
    }

    @Test
    public void heldPermissionIsReportedAtOnce() {
        // With the permission already granted, the screen reports writePermissionGranted and
        // finishes without showing any dialog.
        shadowOf(app).grantPermissions(WRITE);
        PermissionActivity screen = requestWritePermission();
        assertEquals(1, heard("writePermissionGranted").size());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void permissionIsExplainedThenAskedAndGranted() throws Exception {
        PermissionActivity screen = requestWritePermission();
        AlertDialog why = dialog();
        assertEquals(app.getString(R.string.galapagos_text_permission_why), message(why));
        // On the explanation dialog, the negative button is the one that goes on to the system
        // permission request.
        click(why, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(WRITE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

        int code = shadowOf(screen).getLastRequestedPermission().requestCode;
        screen.onRequestPermissionsResult(code, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, heard("writePermissionGranted").size());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void denialBranches() throws Exception {
        PermissionActivity screen = requestWritePermission();
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        int rationaleCode = shadowOf(screen).getLastRequestedPermission().requestCode;
        ShadowAlertDialog.reset();

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        // A denial while a rationale should be shown opens a retry dialog whose negative button
        // reads retry. Its positive button finishes both the game and the permission screen.
        screen.onRequestPermissionsResult(rationaleCode, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog retry = dialog();
        assertEquals(app.getString(R.string.galapagos_button_retry), retry.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        click(retry, DialogInterface.BUTTON_POSITIVE);
        assertTrue(game.get().isFinishing());
        assertTrue(screen.isFinishing());

        ShadowAlertDialog.reset();
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, false);
        // Empty result arrays with no rationale lead to a dialog whose negative button starts the
        // app-details settings screen for a result.
        screen.onRequestPermissionsResult(rationaleCode, new String[0], new int[0]);
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());

        ShadowAlertDialog.reset();
        // A result with request code 2546 makes the screen request the permission again. A further
        // denial then shows the permission-error dialog with a settings button.
        screen.onActivityResult(2546, 0, null);
        int settingsCode = shadowOf(screen).getLastRequestedPermission().requestCode;
        screen.onRequestPermissionsResult(settingsCode, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.galapagos_title_permission_error), shadowOf(dialog()).getTitle().toString());
        assertEquals(app.getString(R.string.galapagos_button_settings), ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText());
    }
}

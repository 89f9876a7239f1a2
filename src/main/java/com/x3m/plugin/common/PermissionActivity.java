/*
 * Runs the write-external-storage permission flow for CommonPlugin as its own activity. On
 * creation it checks the permission; if already held it tells the plugin and closes, otherwise it
 * shows an explanation dialog whose only button starts the system request. The result comes back
 * in onRequestPermissionsResult, which routes by request code: a grant notifies the plugin and
 * finishes, a refusal shows a dialog offering retry or app settings and closing the game.
 * Returning from the settings screen triggers a fresh request, so the loop repeats until the
 * permission is granted or the user closes the game.
 */
package com.x3m.plugin.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.util.Arrays;

public class PermissionActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String TAG = "GS::PermissionActivity";
    /**
     * The two request codes let the result handler tell the paths apart: this one is used only for
     * the request made after returning from settings, whose refusal leads to the settings-or-close
     * dialog with no retry.
     */
    private static final int REQUEST_WRITE_PERMISSION = 50053;
    /**
     * Used for requests made from the explanation and retry dialogs; a refusal under this code
     * goes to onWritePermissionDenied, which picks its dialog by whether a rationale may still be
     * shown.
     */
    private static final int REQUEST_WRITE_PERMISSION_RATIONALE = 50054;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The check runs on each onCreate, so a recreated activity starts the flow again from the
        // beginning.
        CheckForWritePermission();
    }

    private void CheckForWritePermission(){
        if (CommonPlugin.instance().CheckForPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            Log.i(TAG, "Write is good");

            // The plugin is notified before finish, and no dialog is shown on this path.
            CommonPlugin.instance().writePermissionGranted();

            finish();
        }
        else{
            AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
            builder.setMessage(R.string.galapagos_text_permission_why)
                    .setTitle(R.string.galapagos_title_permission_required)
                    .setCancelable(false);

            builder.setNegativeButton(R.string.galapagos_button_ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            requestWritePermissionRationale();
                        }
                    });

            builder.show();
        }
    }

    private void requestWritePermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                REQUEST_WRITE_PERMISSION);
    }

    private void requestWritePermissionRationale() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                REQUEST_WRITE_PERMISSION_RATIONALE);
    }

    private void onWritePermissionGranted(){
        CommonPlugin.instance().writePermissionGranted();
        finish();
    }

    /**
     * Reached when the request made after returning from settings is refused; it offers only
     * settings or closing, since a retry in place would repeat the same refusal.
     */
    private void onNeverAgainSelected(){
        Log.i(TAG, "RequestWritePermission whyyy");

        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        builder.setMessage(R.string.galapagos_text_permission_required)
                .setTitle(R.string.galapagos_title_permission_error)
                .setCancelable(false);

        builder.setNegativeButton(R.string.galapagos_button_settings,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        openApplicationSettings();
                    }
                });

        builder.setPositiveButton(R.string.galapagos_button_close_game,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Finishes the plugin's activity first and then this one, so both screens
                        // close.
                        CommonPlugin.instance().getActivity().finish();
                        finish();
                    }
                });

        builder.show();
    }

    private void onWritePermissionDenied(){
        // Android returns false here once the user has chosen not to be asked again, or when
        // policy forbids the permission; in that case a new request would be refused at once, so
        // only settings is offered.
        if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
            builder.setMessage(R.string.galapagos_text_permission_required)
                    .setTitle(R.string.galapagos_title_permission_error)
                    .setCancelable(false);

            builder.setNegativeButton(R.string.galapagos_button_retry,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            requestWritePermissionRationale();
                        }
                    });

            builder.setPositiveButton(R.string.galapagos_button_close_game,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            CommonPlugin.instance().getActivity().finish();
                            finish();
                        }
                    });

            builder.show();
        }
        else
        {
            // Same choices as onNeverAgainSelected, but the title and settings button use literal
            // text instead of string resources.
            AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
            builder.setMessage(R.string.galapagos_text_permission_required)
                    .setTitle("Permission error")
                    .setCancelable(false);

            builder.setNegativeButton("SETTINGS",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            openApplicationSettings();
                        }
                    });

            builder.setPositiveButton(R.string.galapagos_button_close_game,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            CommonPlugin.instance().getActivity().finish();
                            finish();
                        }
                    });

            builder.show();
        }
    }

    /**
     * Request code for the settings screen, matched in onActivityResult to know the user came back
     * from it.
     */
    private static final int PERMISSION_SETTINGS = 2546;
    private void openApplicationSettings() {
        // The package URI opens this app's own details page, where the user can grant storage
        // access by hand.
        Intent appSettingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName()));
        startActivityForResult(appSettingsIntent, PERMISSION_SETTINGS);
    }

    // Coming back from the app settings screen asks for the permission again.
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The result code is not checked; the settings screen does not report whether the
        // permission changed, so a new request is made to find out.
        if (requestCode == PERMISSION_SETTINGS ) {
            requestWritePermission();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i(TAG, "onRequestPermissionsResult");
        Log.i(TAG, Arrays.toString(permissions));
        Log.i(TAG, Arrays.toString(grantResults));

        // Only one permission is ever requested, so one entry is expected; an interrupted request
        // delivers empty arrays, which skips both branches and is handled as a denial below.
        if (grantResults.length == 1 ) {
            if (requestCode == REQUEST_WRITE_PERMISSION) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onWritePermissionGranted();
                } else {
                    // Example: the user returns from settings still without the permission, the
                    // request made with 50053 is refused, and the settings-or-close dialog appears
                    // again.
                    onNeverAgainSelected();
                }
                return;
            } else if (requestCode == REQUEST_WRITE_PERMISSION_RATIONALE) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onWritePermissionGranted();
                } else {
                    onWritePermissionDenied();
                }
                return;
            }
        }
        // Unexpected request code or result count is treated as a denial.
        onWritePermissionDenied();
    }
}

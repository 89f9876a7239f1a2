/*
 * Exposes Android device features to the Unity side. These are a text-prompt dialog, a best-effort
 * user name, an identifier kept in a dot-named file next to the public Downloads directory, and
 * permission checks. Dialog results return asynchronously through UnitySendMessage from the Plugin
 * base class, while the getters return values directly. A single lazily created instance is shared
 * through instance(). Reading and writing the identifier file both require external storage to be
 * mounted. RequestWritePermission hands the permission request to PermissionActivity, and
 * writePermissionGranted forwards a grant notice to Unity.
 */
package com.x3m.plugin.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class CommonPlugin extends Plugin {
    private static final String TAG = "GS::CommonPlugin";
    private static CommonPlugin _instance = null;
    private final static String USER_UDID_NAME = ".com.obvavo.dx.udid";

    public static CommonPlugin instance() {
        // The instance is created on the first call, and every later call returns that same
        // object.
        if (_instance == null) {
            _instance = new CommonPlugin();
        }
        return _instance;
    }

    public void showAlertPrompt(final String title, final String message, final String promptHint, final String promptText, final String okButtonTitle, final String cencelButtonTitle) {
        runSafelyOnUiThread(new Runnable() {
            public void run() {
                // The dialog and its input view are built inside the runnable because Android
                // views must be created on the UI thread.
                final EditText input = new EditText(getActivity());
                input.setHint(promptHint);
                input.setText(promptText);

                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message).setCancelable(true).setView(input)
                        .setPositiveButton(okButtonTitle, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The entered text is sent to Unity as promptFinishedWithText and
                                // may be empty.
                                UnitySendMessage("promptFinishedWithText", input.getText().toString());
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            // Because the dialog is cancelable, dismissing it with Back also
                            // reports promptCancelled, with an empty message.
                            public void onCancel(DialogInterface dialogInterface) {
                                UnitySendMessage("promptCancelled", "");
                            }
                        });

                // An empty cancel title leaves out the negative button, so the prompt can then be
                // cancelled only by dismissing it.
                if (cencelButtonTitle.length() > 0) {
                    dialog.setNegativeButton(cencelButtonTitle, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            UnitySendMessage("promptCancelled", "");
                        }
                    });
                }
                dialog.show();
            }
        });
    }

    public String GetUserName() {
        String ret = "";
        AccountManager manager = AccountManager.get(getActivity());
        try {
            // Uses the first Google account's name with everything from the first @ onward
            // removed, so an account named abc@domain gives abc.
            Account[] accounts = manager.getAccountsByType("com.google");
            if (accounts.length > 0) {
                ret = accounts[0].name;
                int index = ret.indexOf('@');
                // Requiring index > 0 leaves a name that starts with @ unchanged, which avoids
                // returning an empty string.
                if (index > 0) {
                    ret = ret.substring(0, ret.indexOf('@'));
                }
            } else {
                // With no Google account, or if the lookup throws, the device model name is used
                // instead.
                ret = Build.MODEL;
            }
        } catch (Exception ex) {
            ret = Build.MODEL;
        }

        return ret;
    }

    public String GetUserUDID() {
        String ret = "";
        if (isExternalStorageWritable()) {
            // This is the same path that SetUserUDID writes, built from the parent of the public
            // Downloads directory.
            String parent = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParent();
            File file = new File(parent, USER_UDID_NAME);
            if (file.exists() && file.canRead()) {
                FileInputStream fIn = null;
                BufferedReader myReader = null;
                try {
                    fIn = new FileInputStream(file);
                    myReader = new BufferedReader(
                            new InputStreamReader(fIn));
                    // Only the first line is read, and readLine returns null for an empty file, so
                    // the result can be null as well as empty.
                    ret = myReader.readLine();
                    myReader.close();
                    fIn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A read failure yields an empty string rather than a partial value.
                    ret = "";
                } finally {
                    // The streams are closed again here to cover the failure path, and closing an
                    // already closed stream has no effect.
                    try {
                        if (fIn != null)
                            fIn.close();
                        if (myReader != null)
                            myReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return ret;
    }

    public void SetUserUDID(String userUdid) {
        if (isExternalStorageWritable()) {
            try {
                String parent = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParent();
                File file = new File(parent, USER_UDID_NAME);
                // If creating the file fails, the write is aborted without telling the caller.
                if (!file.exists()) {
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                }
                // FileOutputStream truncates any existing content, so the file ends up holding
                // exactly userUdid with no trailing newline, which matches the single-line read in
                // GetUserUDID.
                try (OutputStreamWriter myOutWriter =
                        new OutputStreamWriter(new FileOutputStream(file))) {
                    myOutWriter.write(userUdid);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean CheckForPermission(String permission) {
        // Returns true only when the given manifest permission name is granted to the current
        // activity.
        return ContextCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void RequestWritePermission() {
        // The request is delegated to PermissionActivity, and no result is returned here.
        getActivity().startActivity(new Intent(getActivity(), PermissionActivity.class));
    }

    public void writePermissionGranted() {
        UnitySendMessage("writePermissionGranted", "");
    }

    /* Checks if external storage is available for read and write */
    private boolean isExternalStorageWritable() {
        // Only the fully mounted state counts, so read-only or missing media returns false and
        // blocks both reading and writing the identifier file.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }
}

/*
 * Builds and shows an alert dialog with an OK button and an optional Cancel button. The parameters
 * are captured by a Runnable that the activity runs on its UI thread, so either overload may be
 * called from any thread. The call returns before the dialog is shown.
 */
package com.landetor.plugin.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Shows a dialog on the activity's UI thread, since Unity calls from its own thread. The buttons
 * say OK and Cancel.
 */
public class DefaultAlertDialog {

    public static void showDialog(Activity activity, String title, String message,
                                  DialogInterface.OnClickListener listener) {
        // Passing null as the second listener leaves the dialog with only an OK button.
        showDialog(activity, title, message, listener, null);
    }

    public static void showDialog(final Activity activity, final String title, final String message,
                                  final DialogInterface.OnClickListener firstListener,
                                  final DialogInterface.OnClickListener secondListener) {
        // runOnUiThread runs the Runnable at once when already on the UI thread, and otherwise
        // posts it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, firstListener);
                // The Cancel button is added only when a second listener is given.
                if (secondListener != null) {
                    builder.setNegativeButton(android.R.string.cancel, secondListener);
                }
                builder.show();
            }
        });
    }
}

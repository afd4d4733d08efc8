package com.almetix.eligibilityinquiryclient.rest.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A dialog with a title, a message, an icon for its kind and an OK button.
 */
public class AlertMessageBox {

    public enum AlertMessageBoxIcon {
        Error, Info
    }

    public static void Show(Context context, String title, String message, AlertMessageBoxIcon icon) {
        Show(context, title, message, icon, null);
    }

    /**
     * OK closes the dialog, then runs the callback when one is given.
     */
    public static void Show(Context context, String title, String message, AlertMessageBoxIcon icon,
                            final AlertMessageBoxOkClickCallback callback) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setIcon(icon == AlertMessageBoxIcon.Error ? android.R.drawable.ic_dialog_alert
                        : android.R.drawable.ic_dialog_info)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (callback != null) {
                            callback.run();
                        }
                    }
                })
                .show();
    }
}

/*
 * Builds, without showing, a material-themed alert dialog with the given title and message
 * resources and the platform alert icon. Callers show the returned builder or add to it first.
 */
package com.cyneria.calfeedreaderlibrary;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public final class DialogManager {

    public static AlertDialog.Builder buildAlertDialog(final Context context, int title, int message,
                                                       final boolean isNegativeEnabled) {
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert);

        builder
                .setTitle(title)
                .setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_alert);
        // The button uses the platform OK label in the negative slot and only dismisses the
        // dialog.
        if (isNegativeEnabled) {
            builder.setNegativeButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        }
        return builder;
    }
}

/*
 * Closes the activity's dialog, passing false, whenever a button of the dialog this listener is
 * attached to is clicked.
 */
package com.ixtario;

import android.content.DialogInterface;

class CloseDialogListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    CloseDialogListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int which) {
        this.activity.closeDialog(false);
    }
}

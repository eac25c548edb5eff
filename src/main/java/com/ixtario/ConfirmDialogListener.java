/*
 * Forwards every click of the dialog, whatever button it came from, to the activity's onConfirm.
 */
package com.ixtario;

import android.content.DialogInterface;

class ConfirmDialogListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    ConfirmDialogListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.onConfirm();
    }
}

package com.ixtario;

import android.content.DialogInterface;

class DialogShowListener2 implements DialogInterface.OnShowListener {
    final MainActivity activity;

    DialogShowListener2(MainActivity paramMainActivity) {
        this.activity = paramMainActivity;
    }

    public void onShow(DialogInterface paramDialogInterface) {
        // Clears dialogPending once the dialog is shown, then redraws the status view.
        MainActivity.dialogPending = false;
        this.activity.statusView.invalidate();
    }
}

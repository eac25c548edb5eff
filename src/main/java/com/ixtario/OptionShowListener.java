package com.ixtario;

import android.content.DialogInterface;

class OptionShowListener implements DialogInterface.OnShowListener {
    final MainActivity activity;

    OptionShowListener(MainActivity paramMainActivity) {
        this.activity = paramMainActivity;
    }

    public void onShow(DialogInterface paramDialogInterface) {
        // Redraws the status bar once the dialog is shown.
        this.activity.statusBar.invalidate();
    }
}

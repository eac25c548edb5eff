/*
 * Invalidates the activity's statusBar once a dialog has been shown, so the bar redraws after the
 * dialog is up.
 */
package com.ixtario;

import android.content.DialogInterface;

class OptionShowListener implements DialogInterface.OnShowListener {
    final MainActivity activity;

    OptionShowListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    public void onShow(DialogInterface dialog) {
        // Redraws the status bar once the dialog is shown.
        this.activity.statusBar.invalidate();
    }
}

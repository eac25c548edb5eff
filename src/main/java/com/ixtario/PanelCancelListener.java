/*
 * Calls MainActivity.closePanel when the dialog is cancelled by back or a tap outside it, cases
 * that no button listener receives.
 */
package com.ixtario;

import android.content.DialogInterface;

/**
 * Cancelling the dialog closes the panel, just as ClosePanelClickListener does.
 */
class PanelCancelListener implements DialogInterface.OnCancelListener {
    final MainActivity activity;

    PanelCancelListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        this.activity.closePanel();
    }
}

package com.ixtario;

import android.content.DialogInterface;

/**
 * Runs the deferred action once, if one is queued.
 */
class ClearFlagClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    ClearFlagClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (MainActivity.pendingAction) {
            this.activity.runPendingAction();
        }
        // Cleared in every case, so the action cannot run twice.
        MainActivity.pendingAction = false;
    }
}

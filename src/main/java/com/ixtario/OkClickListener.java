/*
 * Calls checkThrottlePosition on OK only while the static tpsSetPending flag is set, then clears
 * the flag, so later OKs do nothing until something sets it again.
 */
package com.ixtario;

import android.content.DialogInterface;

/**
 * Runs the deferred TPS reset once, if one is queued: the throttle check, then the procedure.
 */
class OkClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    OkClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (MainActivity.tpsSetPending) {
            this.activity.checkThrottlePosition();
        }
        // Cleared in every case, so the action cannot run twice.
        MainActivity.tpsSetPending = false;
    }
}

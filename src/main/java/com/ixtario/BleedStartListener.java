/*
 * Dialog button handler that clears the static bleedRunning and testPaused flags first, then calls
 * showAbsDialog, so the new dialog starts with no bleed in progress.
 */
package com.ixtario;

import android.content.DialogInterface;

/**
 * Stops the brake bleeding (cancel of the start, Finish between cycles): the countdown ends and
 * the ABS dialog comes back with a new session of the unit.
 */
class BleedStartListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    BleedStartListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MainActivity.bleedRunning = false;
        MainActivity.testPaused = false;
        activity.showAbsDialog();
    }
}

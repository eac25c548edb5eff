package com.ixtario;

import android.content.DialogInterface;

/**
 * Any button this is attached to ends the adjust sequence and returns to the protocol's command
 * set.
 */
class StopClickListener implements DialogInterface.OnClickListener {
   final MainActivity activity;

    StopClickListener(MainActivity mainActivity) {
        activity = mainActivity;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        MainActivity.exbvAdjusting = false;
        MainActivity.eraseConfirmed = false;
        activity.resetState(false);
    }
}

package com.ixtario;

import android.content.DialogInterface;

/**
 * Any button this is attached to calls stopOperation with false.
 */
class StopClickListener implements DialogInterface.OnClickListener {
   final MainActivity activity;

    StopClickListener(MainActivity mainActivity) {
        activity = mainActivity;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        activity.stopOperation(false);
    }
}

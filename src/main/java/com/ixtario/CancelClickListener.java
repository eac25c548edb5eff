package com.ixtario;

import android.content.DialogInterface;

/**
 * Any button this is attached to drops a deferred TPS reset (see OkClickListener); the file
 * chooser's cancel has nothing else to undo.
 */
class CancelClickListener implements DialogInterface.OnClickListener {
   final MainActivity activity;

    CancelClickListener(MainActivity mainActivity) {
        activity = mainActivity;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        MainActivity.tpsSetPending = false;
    }
}

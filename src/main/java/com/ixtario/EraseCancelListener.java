/*
 * Dialog click handler that ends an erase by clearing shared erase state and passing action 19 to
 * the activity.
 */
package com.ixtario;

import android.content.DialogInterface;

/**
 * The erase did not end within its window: ends the erase, clears the mode and reports
 * ERR_OFFON (action 19).
 */
class EraseCancelListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    EraseCancelListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        MainActivity.eraseInProgress = false;
        EcuSession.setMode(EcuMode.MODE_NULL);
        // Called last, so the activity sees the flag and mode already reset.
        this.activity.handleAction(true, 19);
    }
}

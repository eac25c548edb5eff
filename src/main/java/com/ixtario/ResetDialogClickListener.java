/*
 * Dialog click handler that calls AppSettings.reset() and then applies settings to the activity
 * with argument 0, in that order so the applied values are the reset ones.
 */
package com.ixtario;

import android.content.DialogInterface;

class ResetDialogClickListener implements DialogInterface.OnClickListener {

    final MainActivity activity;

    ResetDialogClickListener(MainActivity mainActivity) {
        super();
        activity = mainActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        AppSettings.reset();
        activity.applySettings(0);
    }
}

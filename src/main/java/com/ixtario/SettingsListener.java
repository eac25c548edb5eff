/*
 * Button handler that opens the activity's adjust dialog through showAdjustDialog, whichever
 * button is pressed.
 */
package com.ixtario;

import android.content.DialogInterface;

/**
 * Opens the dialog behind this button (showAdjustDialog).
 */
class SettingsListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    SettingsListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.showAdjustDialog();
    }
}

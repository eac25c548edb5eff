package com.ixtario;

import android.content.DialogInterface;

/**
 * Saves the options.
 */
class ConfirmSettingsListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    ConfirmSettingsListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        MainActivity mainActivity = this.activity;
        // Integer division: an optionValue of 125 is saved as 12.
        mainActivity.saveOptions(mainActivity.optionFlags, MainActivity.optionValue / 10);
    }
}

/*
 * With a positive index, runs action index + 40, so index 2 runs 42; with zero or less, copies
 * defaultSettings over settings, rebuilds the flag byte and saves.
 */
package com.ixtario;

import android.content.DialogInterface;

class ResetOrCalibrateClickListener
        implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final int index;

    ResetOrCalibrateClickListener(MainActivity mainActivity, int index) {
        this.activity = mainActivity;
        this.index = index;
    }

    public void onClick(DialogInterface dialog,
                        int which) {
        if (index > 0) {
            activity.runAction(true, index + 40);
        } else {
            // settings must be at least as long as defaultSettings, or arraycopy throws.
            System.arraycopy(MainActivity.defaultSettings, 0, MainActivity.settings, 0, MainActivity.defaultSettings.length);
            AppSettings.buildFlagByte();
            this.activity.saveSettings(true);
        }
    }
}

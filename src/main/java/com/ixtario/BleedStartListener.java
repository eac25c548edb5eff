package com.ixtario;

import android.content.DialogInterface;

/**
 * Stops the brake bleeding: the countdown holds (it ticks only while testPaused is clear) and
 * the session ends.
 */
class BleedStartListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    BleedStartListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MainActivity.bleedRunning = false;
        MainActivity.testPaused = true;
        activity.stopSession(true);
    }
}

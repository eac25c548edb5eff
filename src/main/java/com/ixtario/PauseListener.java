/*
 * Toggles MainActivity.testPaused on each tap and relabels the button to match.
 */
package com.ixtario;

import android.view.View;
import android.widget.Button;

/**
 * Pause of the bleed countdown, set on the dialog's button so the dialog stays: the countdown
 * holds while testPaused is set and the button reads Continue, which goes on with the countdown.
 */
class PauseListener implements View.OnClickListener {
    final MainActivity activity;

    PauseListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View button) {
        MainActivity.testPaused = !MainActivity.testPaused;
        ((Button) button).setText(MainActivity.testPaused ? R.string.cont : R.string.pause);
        // Any queued tick is removed first, so a resume never leaves two ticks queued; resuming
        // posts the next tick one second later.
        activity.countdownHandler.removeCallbacks(activity.countdownRunnable);
        if (!MainActivity.testPaused) {
            activity.countdownHandler.postDelayed(activity.countdownRunnable, 1000);
        }
    }
}

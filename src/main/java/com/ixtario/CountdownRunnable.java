/*
 * Must first be posted on countdownHandler, and after that it posts itself again each second until
 * the count runs out.
 */
package com.ixtario;

import android.widget.TextView;

/**
 * The 1 s countdown of the bleed dialogs: shows the seconds left in the dialog's message view and
 * at 0 moves on to the next bleed step, which the session runs. It holds while testPaused is set.
 */
class CountdownRunnable implements Runnable {
    final MainActivity activity;

    CountdownRunnable(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void run() {
        // Returning without reposting stops the countdown; it only goes on if something posts this
        // runnable again.
        if (MainActivity.testPaused) {
            return;
        }
        // The count drops before it is shown, so a start value of 3 shows 2 and then 1, and at 0
        // the next bleed step begins.
        MainActivity.bleedCountdown--;
        // activeDialog must be set while this runs; a missing test_msg view only skips the text
        // update.
        TextView view = (TextView) this.activity.activeDialog.findViewById(R.id.test_msg);
        if (view != null) {
            view.setText(Integer.toString(MainActivity.bleedCountdown));
        }
        if (MainActivity.bleedCountdown <= 0) {
            MainActivity.bleedStep++;
            this.activity.showBleedDialog();
            return;
        }
        this.activity.countdownHandler.postDelayed(this, 1000);
    }
}

/*
 * Dialog button handler holding two parallel arrays, where names[i] and modes[i] describe list row
 * i, read at the index the list tap stored.
 */
package com.ixtario;

import android.content.DialogInterface;

/**
 * Applies the bike picked in the dialog: its name becomes the bike filter and its ECU id the
 * mode, as parseEcuInfo does for a detected ECU.
 */
class BikeOkListener implements DialogInterface.OnClickListener {
    /**
     * Must be at least as long as the list shown, since channelIndex comes from a tap on that
     * list.
     */
    final String[] names;
    final int[] modes;
    final MainActivity activity;

    BikeOkListener(MainActivity mainActivity, String[] names, int[] modes) {
        this.activity = mainActivity;
        this.names = names;
        this.modes = modes;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // A negative index means nothing has been picked yet, so the click does nothing.
        if (this.activity.channelIndex >= 0) {
            MainActivity.bikeFilter = this.names[this.activity.channelIndex];
            // applyMode gets the mode of the same row, with true.
            this.activity.applyMode(this.modes[this.activity.channelIndex], true);
        }
    }
}

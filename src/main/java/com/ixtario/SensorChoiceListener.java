/*
 * Multi-choice listener that writes each tick or untick straight into the shared selectionMask
 * array. That is the same array SensorSelectOkListener later passes to computeHighlight.
 */
package com.ixtario;

import android.content.DialogInterface;

/**
 * Keeps the ticked state of each listed sensor in the mask the OK button reads.
 */
class SensorChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    final int mode;
    final short[] sensors;
    final boolean[] selectionMask;

    SensorChoiceListener(MainActivity activity, int mode, short[] sensors, boolean[] selectionMask) {
        this.mode = mode;
        this.sensors = sensors;
        this.selectionMask = selectionMask;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // which is the list row, so the mask needs one slot for each listed sensor.
        selectionMask[which] = isChecked;
    }
}

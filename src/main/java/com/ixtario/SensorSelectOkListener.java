package com.ixtario;

import android.content.DialogInterface;

/**
 * Applies the ticked sensors to the sensor page.
 */
class SensorSelectOkListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final boolean[] selectionMask;

    SensorSelectOkListener(MainActivity activity, boolean[] selectionMask) {
        this.activity = activity;
        this.selectionMask = selectionMask;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.applySensorSelection(selectionMask);
    }
}

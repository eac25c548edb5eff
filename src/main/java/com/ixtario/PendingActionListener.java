package com.ixtario;

import android.content.DialogInterface;

/**
 * Applies the selected value if it differs from the current one.
 */
class PendingActionListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    PendingActionListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // An unchanged value skips applyValue; the pending request is cleared either way.
        if (MainActivity.selectedValue != MainActivity.currentValue) {
            activity.applyValue(MainActivity.selectedValue);
        }
        MainActivity.pendingRequest = null;
    }
}

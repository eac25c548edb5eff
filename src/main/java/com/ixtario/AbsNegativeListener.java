package com.ixtario;

import android.content.DialogInterface;

/**
 * Leaves the ABS dialog: the ABS session ends and the protocol command is restored.
 */
class AbsNegativeListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    AbsNegativeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.stopSession(true);
    }
}

/*
 * Any button using this listener opens MainActivity.showQuickShifterDialog; it ignores which
 * button fired and keeps no state of its own.
 */
package com.ixtario;

import android.content.DialogInterface;

/**
 * Opens the dialog behind this button (showQuickShifterDialog).
 */
class QshiftListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    QshiftListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.showQuickShifterDialog();
    }
}

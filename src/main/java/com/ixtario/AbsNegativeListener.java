/*
 * Dialog button handler that keeps its MainActivity and, whichever button is pressed, calls
 * restartConnection(false) on it to set the link up again.
 */
package com.ixtario;

import android.content.DialogInterface;

/**
 * Leaves the ABS dialog: the link is set up again for the engine's protocol, whose session
 * then goes on.
 */
class AbsNegativeListener implements DialogInterface.OnClickListener {
    /**
     * Kept so the click can reach the activity.
     */
    final MainActivity activity;

    AbsNegativeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.restartConnection(false);
    }
}

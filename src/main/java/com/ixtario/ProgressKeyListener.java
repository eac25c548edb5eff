/*
 * Key handler for the progress dialog that makes back a two-press cancel. The first back release
 * opens a 4 s window, stored in lastBackPress, and shows abort_read while reading. A release
 * inside the window cancels the alternate dialog and stops the session. While a write is pending,
 * the no_cancel toast appears instead.
 */
package com.ixtario;

import android.content.DialogInterface;
import android.view.KeyEvent;

class ProgressKeyListener implements DialogInterface.OnKeyListener {
    final MainActivity activity;
    /**
     * Time of the first back release in ms, or 0 before any press; 0 always falls outside the
     * window, since 0 is less than the current time minus 4000.
     */
    long lastBackPress;

    ProgressKeyListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    public boolean onKey(DialogInterface dialog, int keyCode,
                         KeyEvent event) {
        // An empty text means no toast is shown.
        String str = "";
        // On back key release, a first press within 4 s only warns. A second press within 4 s
        // cancels the pending operation.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP))
            if (lastBackPress < System.currentTimeMillis() - 4000L) {
                // While writing, lastBackPress is never updated, so back never reaches the cancel
                // branch.
                if (EcuSession.writePending) {
                    str = activity.getText(R.string.no_cancel).toString();
                } else {
                    if (EcuSession.reading) {
                        str = activity.getText(R.string.abort_read).toString();
                    }
                    lastBackPress = System.currentTimeMillis();
                }
                if (!str.equals(""))
                    activity.showToast(str, Boolean.TRUE);
                // Returning false leaves this press to the dialog's own handling.
                return false;
            } else {
                // Resetting to 0 makes the next press count as a first press again.
                lastBackPress = 0L;
                activity.cancelAltDialog();
                activity.stopSession(true);
            }
        // All other keys are consumed, including back presses that cancel.
        return true;
    }
}

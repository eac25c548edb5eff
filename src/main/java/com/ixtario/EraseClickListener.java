/*
 * Dialog click handler that starts an erase: it shows the activity's erase dialog first, then sets
 * the static EcuSession.requestType to 2 for the session to pick up.
 */
package com.ixtario;

import android.content.DialogInterface;

/**
 * Erases the listed fault codes: shows the erasing dialog and asks the session for a clear
 * (request 2; it clears the ABS codes in ABS mode).
 */
class EraseClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    EraseClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.showEraseErrorDialog();
        EcuSession.requestType = 2;
    }
}

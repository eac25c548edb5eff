/*
 * Dialog button handler that clears the activity's awaitingConfirm flag and reports the stored
 * request code as declined through confirmRequest(false, ...).
 */
package com.ixtario;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final int requestCode;

    CancelListener(MainActivity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.awaitingConfirm = false;
        activity.confirmRequest(false, requestCode);
    }
}

/*
 * Click handler that confirms the pending request code when it is positive. A zero or negative
 * code calls finishRequest instead.
 */
package com.ixtario;

import android.content.DialogInterface;

class StartOrStopListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    StartOrStopListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (MainActivity.pendingRequestCode > 0) {
            activity.confirmRequest(true, MainActivity.pendingRequestCode);
        } else {
            activity.finishRequest();
        }
    }
}

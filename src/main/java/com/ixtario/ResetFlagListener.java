/*
 * Click handler that drops the static pendingRequest to null and marks requestCleared. The
 * activity argument is ignored.
 */
package com.ixtario;

import android.content.DialogInterface;

class ResetFlagListener implements DialogInterface.OnClickListener {
    ResetFlagListener(MainActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MainActivity.pendingRequest = null;
        MainActivity.requestCleared = true;
    }
}

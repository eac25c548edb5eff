/*
 * Dialog button handler that passes the TPS reset to the activity's resetTpsAlert, whichever
 * button index arrives.
 */
package com.ixtario;

import android.content.DialogInterface;

class ResetTpsListener
        implements DialogInterface.OnClickListener {
    final MainActivity activity;

    ResetTpsListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    public void onClick(DialogInterface dialog,
                        int which) {
        // Asks for the TPS reset; the activity's alert does the rest.
        activity.resetTpsAlert();
    }
}

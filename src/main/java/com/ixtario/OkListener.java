/*
 * Sends MainActivity.coValue as parameter 3 through EcuSession.setParameter on confirm.
 * coTrimInitial must hold the value the dialog opened with for the comparison to hold.
 */
package com.ixtario;

import android.content.DialogInterface;

/**
 * Applies the CO trim chosen on the slider if it differs from the value the dialog opened with.
 */
class OkListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    OkListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // An unchanged value sends nothing.
        if (MainActivity.coValue != MainActivity.coTrimInitial) {
            EcuSession.setParameter(3, MainActivity.coValue);
        }
    }
}

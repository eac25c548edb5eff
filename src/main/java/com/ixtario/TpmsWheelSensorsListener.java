/*
 * The button hands straight to showTpmsDialog on the activity kept from construction; neither the
 * dialog nor the button index plays any part.
 */
package com.ixtario;

import android.content.DialogInterface;

/**
 * Opens the dialog behind this button (showTpmsInfo).
 */
class TpmsWheelSensorsListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    TpmsWheelSensorsListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // the wait dialog reads the sensor frames (0x602), then showTpmsInfo lists their ids
        activity.showTpmsDialog();
    }
}

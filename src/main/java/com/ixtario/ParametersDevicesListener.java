/*
 * A dialog button handler that hands over to MainActivity.showDevicesDialog; it ignores which
 * button was pressed and changes no state here.
 */
package com.ixtario;

import android.content.DialogInterface;

/**
 * Opens the dialog behind this button (showDevicesDialog).
 */
class ParametersDevicesListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    ParametersDevicesListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.showDevicesDialog();
    }
}

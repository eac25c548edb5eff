/*
 * Click handler that calls sendCommand with an empty string, 16 and 0, whichever button was
 * pressed.
 */
package com.ixtario;

import android.content.DialogInterface;

class ShowDialogClickListener
        implements DialogInterface.OnClickListener {
    final MainActivity activity;

    ShowDialogClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    public void onClick(DialogInterface dialog,
                        int which) {
        this.activity.sendCommand("", 16, 0);
    }
}

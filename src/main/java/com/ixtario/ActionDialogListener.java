/*
 * Turns a dialog button press into one of two activity calls, chosen by the action code given at
 * construction.
 */
package com.ixtario;

import android.content.DialogInterface;

class ActionDialogListener implements DialogInterface.OnClickListener {
    final int action;
    final int requestCode;
    final MainActivity activity;

    ActionDialogListener(MainActivity mainActivity, int i, int i2) {
        this.activity = mainActivity;
        this.action = i;
        this.requestCode = i2;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Action 5 cancels the running operation and then sends command 13 with an empty argument;
        // any other action passes requestCode on to processRequest with true.
        if (this.action == 5) {
            this.activity.cancelOperation();
            this.activity.runCommand("", 13, 0);
            return;
        }
        this.activity.processRequest(true, this.requestCode);
    }
}

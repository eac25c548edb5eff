/*
 * Maps one dialog button to finishing the activity, a request, a command or cancelling the
 * operation, chosen by the action code.
 */
package com.ixtario;

import android.content.DialogInterface;

class DialogActionListener implements DialogInterface.OnClickListener {
    final int action;
    final int requestCode;
    final MainActivity activity;

    DialogActionListener(MainActivity mainActivity, int i, int i2) {
        this.activity = mainActivity;
        this.action = i;
        this.requestCode = i2;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Actions 5 and 6 work whether or not a session is open.
        if (this.action == 5) {
            this.activity.finish();
        } else if (this.action == 6) {
            this.activity.processRequest(false, this.requestCode);
        } else if ((this.action == 10) & MainActivity.sessionOpen) {
            this.activity.runCommand("", 4, 0);
        } else if (MainActivity.sessionOpen) {
            this.activity.cancelOperation();
        }
    }
}

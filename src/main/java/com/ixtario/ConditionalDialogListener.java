/*
 * Continues a pending request from a dialog button only when the level given at construction is
 * above zero.
 */
package com.ixtario;

import android.content.DialogInterface;

class ConditionalDialogListener implements DialogInterface.OnClickListener {
    final int level;
    final MainActivity activity;

    ConditionalDialogListener(MainActivity mainActivity, int i) {
        this.activity = mainActivity;
        this.level = i;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A level of zero or below makes the click do nothing here; otherwise request 42 is passed
        // to processRequest with false.
        if (this.level > 0) {
            this.activity.processRequest(false, 42);
        }
    }
}

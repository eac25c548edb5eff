package com.ixtario;

import android.content.DialogInterface;

class AgainClickListener
        implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final int index;

    AgainClickListener(MainActivity paramMainActivity, int paramInt) {
        this.activity = paramMainActivity;
        this.index = paramInt;
    }

    public void onClick(DialogInterface paramDialogInterface,
                        int paramInt) {
        // Runs the action for the index fixed at construction. The clicked button is ignored.
        this.activity.handleAction(true, this.index);
    }
}

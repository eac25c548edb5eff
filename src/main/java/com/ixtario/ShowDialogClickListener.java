package com.ixtario;

import android.content.DialogInterface;

class ShowDialogClickListener
        implements DialogInterface.OnClickListener {
    final MainActivity activity;

    ShowDialogClickListener(MainActivity paramMainActivity) {
        this.activity = paramMainActivity;
    }

    public void onClick(DialogInterface paramDialogInterface,
                        int paramInt) {
        // Sends command 16 with empty text and 0 on any button.
        this.activity.sendCommand("", 16, 0);
    }
}

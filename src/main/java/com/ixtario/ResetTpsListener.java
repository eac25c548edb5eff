package com.ixtario;

import android.content.DialogInterface;

class ResetTpsListener
        implements DialogInterface.OnClickListener {
    final MainActivity activity;

    ResetTpsListener(MainActivity paramMainActivity) {
        this.activity = paramMainActivity;
    }

    public void onClick(DialogInterface paramDialogInterface,
                        int paramInt) {
        // Asks for the TPS reset; the activity's alert does the rest.
        activity.resetTpsAlert();
    }
}

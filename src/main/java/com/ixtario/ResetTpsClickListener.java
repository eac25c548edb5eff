package com.ixtario;

import android.content.DialogInterface;

class ResetTpsClickListener
        implements DialogInterface.OnClickListener {
    final MainActivity activity;

    ResetTpsClickListener(MainActivity paramMainActivity) {
        this.activity = paramMainActivity;
    }

    public void onClick(DialogInterface paramDialogInterface,
                        int paramInt) {
        // Shows the resetting-TPS message through showDialog rather than acting here.
        MainActivity localMainActivity = activity;
        String str = activity.getText(R.string.resetting_tps).toString();
        localMainActivity.showDialog(null, null, str, 0, 7, 3, 3);
    }
}

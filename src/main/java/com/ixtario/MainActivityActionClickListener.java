package com.ixtario;

import android.content.DialogInterface;

class MainActivityActionClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    MainActivityActionClickListener(MainActivity host) {
        activity = host;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Every button calls confirmAction; which is ignored.
        activity.confirmAction();
    }
}

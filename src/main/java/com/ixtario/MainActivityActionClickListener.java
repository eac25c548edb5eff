package com.ixtario;

import android.content.DialogInterface;

class MainActivityActionClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    MainActivityActionClickListener(MainActivity host) {
        activity = host;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Next moves a running adjust sequence on by one step; OK after the last step only
        // closes. which is ignored.
        if (MainActivity.exbvAdjusting | MainActivity.eraseConfirmed) {
            activity.showAdjustDialog(-1, 0);
        }
    }
}

/*
 * Dialog button handler that asks the main activity to refresh its data, whichever button was
 * pressed.
 */
package com.ixtario;

import android.content.DialogInterface;

class DialogRefreshClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    DialogRefreshClickListener(MainActivity main) {
        activity = main;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.refreshData();
    }
}

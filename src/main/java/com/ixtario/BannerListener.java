/*
 * Dialog button handler that opens the banner input dialog through MainActivity.showBannerDialog,
 * whichever button was pressed.
 */
package com.ixtario;

import android.content.DialogInterface;

/**
 * Opens the dialog behind this button (showBannerDialog).
 */
class BannerListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    BannerListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.showBannerDialog();
    }
}

/*
 * List handler of the bike dialog: it stores the tapped row in channelIndex, which BikeOkListener
 * then uses to index its names and modes.
 */
package com.ixtario;

import android.content.DialogInterface;

/**
 * Records the bike picked in the list; the OK button applies it.
 */
class BikeItemListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    BikeItemListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.channelIndex = which;
    }
}

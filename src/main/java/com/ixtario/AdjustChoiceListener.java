/*
 * List-choice handler whose only job is to copy the tapped row index into requestCount, so the
 * last tap before the run button is the one queued.
 */
package com.ixtario;

import android.content.DialogInterface;

/**
 * Records the adjust command picked in the list; the run button queues it.
 */
class AdjustChoiceListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    AdjustChoiceListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.requestCount = which;
    }
}

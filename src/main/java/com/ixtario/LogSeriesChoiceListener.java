/*
 * On confirm, passes the seriesEnabled array given at construction to the log view, so whatever
 * was written into that same array before the click is what gets applied.
 */
package com.ixtario;

import android.content.DialogInterface;

class LogSeriesChoiceListener
        implements DialogInterface.OnClickListener {
    final LogActivity activity;
    final boolean[] seriesEnabled;

    LogSeriesChoiceListener(LogActivity logActivity, boolean[] seriesEnabled) {
        this.activity = logActivity;
        this.seriesEnabled = seriesEnabled;
    }

    public void onClick(DialogInterface dialog,
                        int which) {
        this.activity.logView.setSeriesEnabled(this.seriesEnabled);
    }
}

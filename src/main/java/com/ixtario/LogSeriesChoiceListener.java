package com.ixtario;

import android.content.DialogInterface;

class LogSeriesChoiceListener
        implements DialogInterface.OnClickListener {
    final LogActivity activity;
    final boolean[] seriesEnabled;

    LogSeriesChoiceListener(LogActivity paramLogActivity, boolean[] paramArrayOfBoolean) {
        this.activity = paramLogActivity;
        this.seriesEnabled = paramArrayOfBoolean;
    }

    public void onClick(DialogInterface paramDialogInterface,
                        int paramInt) {
        // Hands the chart the array held since construction, so changes made to it before the
        // click take effect.
        this.activity.chart.setSeriesEnabled(this.seriesEnabled);
    }
}

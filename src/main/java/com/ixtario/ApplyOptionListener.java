/*
 * Dialog button handler that applies the option an earlier tap stored in selectedOption; it reads
 * the value at click time, so the latest selection is used.
 */
package com.ixtario;

import android.content.DialogInterface;

class ApplyOptionListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    ApplyOptionListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int which) {
        // Applies the activity's stored selectedOption; which button was pressed is ignored.
        this.activity.applyOption(this.activity.selectedOption);
    }
}

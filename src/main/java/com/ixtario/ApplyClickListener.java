/*
 * Dialog click handler that passes MainActivity.pendingSelection to activity.applySelection,
 * reading it at click time so the latest pending value is applied.
 */
package com.ixtario;

import android.content.DialogInterface;

class ApplyClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    ApplyClickListener(MainActivity paramMainActivity) {
        this.activity = paramMainActivity;
    }

    public void onClick(DialogInterface paramDialogInterface,
                        int paramInt) {
        this.activity.applySelection(MainActivity.pendingSelection);
    }
}

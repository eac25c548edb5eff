/*
 * Dialog button handler that hides the activity's panel by calling showPanel(false); the dialog
 * and button index are ignored.
 */
package com.ixtario;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    DismissClickListener(MainActivity paramMainActivity) {
        this.activity = paramMainActivity;
    }

    public void onClick(DialogInterface paramDialogInterface,
                        int paramInt) {
        this.activity.showPanel(false);
    }
}

/*
 * Closes the activity's panel on any click of the dialog it is attached to, whatever button index
 * is passed.
 */
package com.ixtario;

import android.content.DialogInterface;

class ClosePanelClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    ClosePanelClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        this.activity.closePanel();
    }
}

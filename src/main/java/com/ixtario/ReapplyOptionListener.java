/*
 * Reapplies the activity's current static unitMode when a dialog button is clicked, passing true
 * as the second argument; which button was clicked does not matter.
 */
package com.ixtario;

import android.content.DialogInterface;

class ReapplyOptionListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    ReapplyOptionListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int which) {
        this.activity.applyUnitMode(MainActivity.unitMode, true);
    }
}

/*
 * On a click, puts the selected option back to its default and has the activity apply it, passing
 * false.
 */
package com.ixtario;

import android.content.DialogInterface;

class ResetConfirmListener implements DialogInterface.OnClickListener {
   final MainActivity activity;

    ResetConfirmListener(MainActivity mainActivity) {
        activity = mainActivity;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        MainActivity.selectedOption = MainActivity.defaultOption;
        activity.updateOption(false);
    }
}

/*
 * Dialog button listener that calls closeDialog(false) on the main activity, whichever dialog or
 * button raised the click.
 */
package com.ixtario;

import android.content.DialogInterface;

class MainDialogDismissListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    MainDialogDismissListener(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.closeDialog(false);
    }
}

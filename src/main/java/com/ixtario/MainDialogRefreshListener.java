/*
 * Dialog button listener that calls refreshView on the main activity, ignoring which dialog or
 * button raised the click.
 */
package com.ixtario;

import android.content.DialogInterface;

class MainDialogRefreshListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    MainDialogRefreshListener(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.refreshView();
    }
}

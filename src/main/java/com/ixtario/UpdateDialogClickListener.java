/*
 * Dialog click handler that calls the activity's startUpdate, whichever button or index triggered
 * it.
 */
package com.ixtario;

import android.content.DialogInterface;

class UpdateDialogClickListener implements DialogInterface.OnClickListener {

    final MainActivity activity;

    UpdateDialogClickListener(MainActivity mainActivity) {
        super();
        activity = mainActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.startUpdate();
    }
}

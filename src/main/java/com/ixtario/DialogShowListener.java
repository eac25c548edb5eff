/*
 * Once the save dialog is shown, sets a SaveNameClickListener, which is handed this listener, as
 * the click handler of the dialog's positive button.
 */
package com.ixtario;

import android.content.DialogInterface;

class DialogShowListener implements DialogInterface.OnShowListener {
    final MainActivity activity;

    DialogShowListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        this.activity.saveDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new SaveNameClickListener(this));
    }
}

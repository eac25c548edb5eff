/*
 * Show listener that colours the dialog's negative button red and its positive button green,
 * rgb(0, 200, 0), once the dialog appears.
 */
package com.ixtario;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.Button;

class DialogButtonColorListener implements android.content.DialogInterface.OnShowListener {

    final AlertDialog dialog;

    DialogButtonColorListener(MainActivity mainactivity, AlertDialog alertdialog) {
        super();
        dialog = alertdialog;
    }

    @Override
    public void onShow(DialogInterface dialoginterface) {
        // The buttons are looked up in onShow because an AlertDialog creates its buttons only when
        // it is shown; before that, getButton returns null.
        Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        negative.setTextColor(Color.RED);
        positive.setTextColor(Color.rgb(0, 200, 0));
    }
}

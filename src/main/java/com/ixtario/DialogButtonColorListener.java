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
        // Buttons exist only once the dialog is shown, so the colouring happens here: negative
        // (-2) red, positive (-1) green.
        Button button = dialog.getButton(-2);
        Button button1 = dialog.getButton(-1);
        button.setTextColor(-65536);
        button1.setTextColor(Color.rgb(0, 200, 0));
    }
}

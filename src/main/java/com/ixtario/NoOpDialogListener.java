/*
 * Dialog click listener that does nothing, so a button using it only dismisses the dialog.
 */
package com.ixtario;

import android.content.DialogInterface;

class NoOpDialogListener implements DialogInterface.OnClickListener {

    NoOpDialogListener(MainActivity mainActivity) {
        super();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}

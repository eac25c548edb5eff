package com.ixtario;

import android.content.DialogInterface;

/**
 * Click handler that does nothing. Pressing the button only closes the dialog.
 */
class NoOpDialogListener2 implements DialogInterface.OnClickListener {

    NoOpDialogListener2(MainActivity activity) {
    }

    public void onClick(DialogInterface dialogInterface, int i) {
    }
}

/*
 * Dialog click handler that sets AppGlobals.counter to 0, but only while MainActivity.dialogId
 * equals 12; any other dialog id leaves it untouched.
 */
package com.ixtario;

import android.content.DialogInterface;

class ResetCounterDialogListener implements DialogInterface.OnClickListener {


    ResetCounterDialogListener(MainActivity mainActivity) {
        super();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (MainActivity.dialogId == 12)
            AppGlobals.counter = 0;
    }
}

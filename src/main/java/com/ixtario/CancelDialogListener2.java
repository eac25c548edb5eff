/*
 * Dialog click listener that ignores the activity passed to it and does nothing on click.
 */
package com.ixtario;

import android.content.DialogInterface;

class CancelDialogListener2 implements DialogInterface.OnClickListener {

    CancelDialogListener2(MainActivity activity) {
    }

    public void onClick(DialogInterface dialogInterface, int i) {
    }
}

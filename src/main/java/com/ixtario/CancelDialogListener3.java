/*
 * When the dialog is cancelled rather than closed by a button, asks the activity to cancel its
 * current operation.
 */
package com.ixtario;

import android.content.DialogInterface;

class CancelDialogListener3 implements DialogInterface.OnCancelListener {
   final MainActivity activity;

    CancelDialogListener3(MainActivity mainActivity) {
        activity = mainActivity;
    }

    public void onCancel(DialogInterface dialogInterface) {
        activity.cancelOperation();
    }
}

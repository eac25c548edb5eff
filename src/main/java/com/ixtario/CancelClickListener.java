package com.ixtario;

import android.content.DialogInterface;

/**
 * Any button this is attached to calls cancelOperation on the activity.
 */
class CancelClickListener implements DialogInterface.OnClickListener {
   final MainActivity activity;

    CancelClickListener(MainActivity mainActivity) {
        activity = mainActivity;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        activity.cancelOperation();
    }
}

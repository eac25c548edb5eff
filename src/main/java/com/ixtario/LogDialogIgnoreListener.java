/*
 * Dialog click listener whose constructor ignores its LogActivity argument and whose onClick does
 * nothing.
 */
package com.ixtario;

import android.content.DialogInterface;

class LogDialogIgnoreListener implements DialogInterface.OnClickListener {
    LogDialogIgnoreListener(LogActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}

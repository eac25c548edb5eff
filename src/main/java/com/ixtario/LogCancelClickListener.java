package com.ixtario;

import android.content.DialogInterface;

class LogCancelClickListener
        implements DialogInterface.OnClickListener {
    LogCancelClickListener(LogActivity paramLogActivity) {
    }

    /**
     * The click does nothing.
     */
    public void onClick(DialogInterface paramDialogInterface,
                        int paramInt) {
    }
}

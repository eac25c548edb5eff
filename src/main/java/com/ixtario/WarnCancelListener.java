package com.ixtario;

import android.content.DialogInterface;

class WarnCancelListener
        implements DialogInterface.OnClickListener {
    WarnCancelListener(MainActivity paramMainActivity) {
    }

    /**
     * The click does nothing.
     */
    public void onClick(DialogInterface paramDialogInterface,
                        int paramInt) {
    }
}

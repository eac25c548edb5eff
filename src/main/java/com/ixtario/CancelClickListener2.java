package com.ixtario;

import android.content.DialogInterface;

class CancelClickListener2
        implements DialogInterface.OnClickListener {
    CancelClickListener2(MainActivity paramMainActivity) {
    }

    /**
     * The click does nothing.
     */
    public void onClick(DialogInterface paramDialogInterface,
                        int paramInt) {
    }
}

package com.ixtario;

import android.content.DialogInterface;

class IgnoreClickListener2
        implements DialogInterface.OnClickListener {
    IgnoreClickListener2(MainActivity paramMainActivity) {
    }

    /**
     * The click does nothing.
     */
    public void onClick(DialogInterface paramDialogInterface,
                        int paramInt) {
    }
}

package com.ixtario;

import android.content.DialogInterface;

class NoticeClickListener
        implements DialogInterface.OnClickListener {
    NoticeClickListener(MainActivity paramMainActivity) {
    }

    /**
     * The click does nothing.
     */
    public void onClick(DialogInterface paramDialogInterface,
                        int paramInt) {
    }
}

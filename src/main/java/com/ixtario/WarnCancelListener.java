/*
 * A button listener that ignores both its activity argument and every click, so the AlertDialog
 * just closes.
 */
package com.ixtario;

import android.content.DialogInterface;

class WarnCancelListener
        implements DialogInterface.OnClickListener {
    WarnCancelListener(MainActivity mainActivity) {
    }

    /**
     * The click does nothing.
     */
    public void onClick(DialogInterface dialog,
                        int which) {
    }
}

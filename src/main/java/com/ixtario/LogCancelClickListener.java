/*
 * Click handler that does nothing; the dialog button still closes the dialog as AlertDialog
 * buttons do.
 */
package com.ixtario;

import android.content.DialogInterface;

class LogCancelClickListener
        implements DialogInterface.OnClickListener {
    LogCancelClickListener(LogActivity logActivity) {
    }

    public void onClick(DialogInterface dialog,
                        int which) {
    }
}

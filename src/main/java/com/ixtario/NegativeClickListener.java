/*
 * Forwards a dialog button press to MainActivity.handleAction with a flag and a code fixed when
 * the dialog was built. PositiveClickListener sends the opposite flag for the same code.
 */
package com.ixtario;

import android.content.DialogInterface;

class NegativeClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final boolean flag;
    final int code;

    NegativeClickListener(MainActivity host, boolean state, int position) {
        activity = host;
        flag = state;
        code = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Passes the flag and code fixed at construction; which is ignored.
        activity.handleAction(flag, code);
    }
}

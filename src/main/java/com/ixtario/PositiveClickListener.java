/*
 * Forwards a button press to MainActivity.handleAction with the code and the inverted construction
 * flag, so one flag value drives both answers of a dialog.
 */
package com.ixtario;

import android.content.DialogInterface;

class PositiveClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final boolean flag;
    final int code;

    PositiveClickListener(MainActivity host, boolean state, int position) {
        activity = host;
        flag = state;
        code = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Same as NegativeClickListener but with the flag negated.
        activity.handleAction(!flag, code);
    }
}

/*
 * Dialog button handler that calls the activity's finishAction only when the flag passed at
 * construction is true. Otherwise the click only closes the dialog.
 */
package com.ixtario;

import android.content.DialogInterface;

class ConditionalActionClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final boolean flag;

    ConditionalActionClickListener(MainActivity host, boolean enabled) {
        activity = host;
        flag = enabled;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (flag) {
            activity.finishAction();
        }
    }
}

/*
 * Dialog button handler that answers any button with a second alert through
 * MainActivity.showAlert, built from the abs_warn text and given no title or other text.
 */
package com.ixtario;

import android.content.DialogInterface;

class AbsPositiveListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    AbsPositiveListener(MainActivity host) {
        activity = host;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Shows the abs_warn text with code 37 for any button; its OK runs action 37.
        activity.showAlert(null, null, activity.getText(R.string.abs_warn).toString(), 0, 2, 3, 37);
    }
}

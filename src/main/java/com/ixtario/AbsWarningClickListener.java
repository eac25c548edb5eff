package com.ixtario;

import android.content.DialogInterface;

class AbsWarningClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    AbsWarningClickListener(MainActivity host) {
        activity = host;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Shows the abs_warn text with code 37 for any button.
        activity.showWarning(activity.getText(R.string.abs_warn).toString(), 37);
    }
}

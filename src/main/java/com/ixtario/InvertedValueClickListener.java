package com.ixtario;

import android.content.DialogInterface;

class InvertedValueClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final boolean flag;
    final int code;

    InvertedValueClickListener(MainActivity host, boolean state, int position) {
        activity = host;
        flag = state;
        code = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Same as ValueDialogClickListener but with the flag negated.
        activity.applyChoice(!flag, code);
    }
}

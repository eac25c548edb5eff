package com.ixtario;

import android.content.DialogInterface;

class EmptyDialogListener implements DialogInterface.OnClickListener {
    EmptyDialogListener(MainActivity mainActivity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}

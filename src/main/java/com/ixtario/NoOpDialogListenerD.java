package com.ixtario;

import android.content.DialogInterface;

class NoOpDialogListenerD implements DialogInterface.OnClickListener {
    NoOpDialogListenerD(MainActivity mainActivity) {
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int which) {
    }
}

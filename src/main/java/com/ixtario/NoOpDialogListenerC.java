package com.ixtario;

import android.content.DialogInterface;

class NoOpDialogListenerC implements DialogInterface.OnClickListener {
    NoOpDialogListenerC(MainActivity mainActivity) {
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int which) {
    }
}

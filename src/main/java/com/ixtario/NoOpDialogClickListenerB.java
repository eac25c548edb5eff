package com.ixtario;

import android.content.DialogInterface;

class NoOpDialogClickListenerB implements DialogInterface.OnClickListener {
    /**
     * Ignores both its host argument and every click.
     */
    NoOpDialogClickListenerB(MainActivity host) {
    }

    @Override
    public void onClick(DialogInterface dlg, int which) {
    }
}

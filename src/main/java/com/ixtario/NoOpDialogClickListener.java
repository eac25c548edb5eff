package com.ixtario;

import android.content.DialogInterface;

/**
 * Ignores both its host argument and every click.
 */
class NoOpDialogClickListener implements DialogInterface.OnClickListener {
    NoOpDialogClickListener(MainActivity host) {
    }

    @Override
    public void onClick(DialogInterface dlg, int which) {
    }
}

/*
 * Accepts a dialog button click and does nothing; the activity argument is not kept.
 */
package com.ixtario;

import android.content.DialogInterface;

class NoOpDialogListenerA implements DialogInterface.OnClickListener {
    NoOpDialogListenerA(MainActivity mainActivity) {
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int which) {
    }
}

/*
 * Dialog click listener with an empty handler; the activity passed in is ignored.
 */
package com.ixtario;

import android.content.DialogInterface;

class NoOpDialogListenerB implements DialogInterface.OnClickListener {
    NoOpDialogListenerB(MainActivity mainActivity) {
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int which) {
    }
}

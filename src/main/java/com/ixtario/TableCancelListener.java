/*
 * Dialog click handler that closes the table activity's edit with false; TableConfirmListener
 * makes the same call with true.
 */
package com.ixtario;

import android.content.DialogInterface;

class TableCancelListener implements DialogInterface.OnClickListener {

    final TableActivity activity;

    TableCancelListener(TableActivity tableactivity) {
        super();
        activity = tableactivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.onEditClosed(false);
    }
}

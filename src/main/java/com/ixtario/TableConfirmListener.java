/*
 * Dialog click handler that closes the table activity's edit with true; TableCancelListener makes
 * the same call with false.
 */
package com.ixtario;

import android.content.DialogInterface;

class TableConfirmListener implements DialogInterface.OnClickListener {

    final TableActivity activity;

    TableConfirmListener(TableActivity tableactivity) {
        super();
        activity = tableactivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.onEditClosed(true);
    }
}

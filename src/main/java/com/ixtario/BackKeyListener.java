package com.ixtario;

import android.content.DialogInterface;
import android.view.KeyEvent;

class BackKeyListener implements DialogInterface.OnKeyListener {
    final MainActivity activity;

    BackKeyListener(MainActivity paramMainActivity) {
        this.activity = paramMainActivity;
    }

    public boolean onKey(DialogInterface paramDialogInterface, int keyEvent,
                         KeyEvent paramKeyEvent) {
        String str = "";
        // On back key release, a first press within 4 s only warns. A second press within 4 s
        // cancels the pending operation.
        if ((keyEvent == 4) && (paramKeyEvent.getAction() == KeyEvent.ACTION_UP))
            if (activity.lastBackPress < System.currentTimeMillis() - 4000L) {
                // While writing, lastBackPress is never updated, so back never reaches the cancel
                // branch.
                if (AppGlobals.writing) {
                    str = activity.getText(R.string.no_cancel).toString();
                } else {
                    if (AppGlobals.reading) {
                        str = activity.getText(R.string.abort_read).toString();
                    }
                    activity.lastBackPress = System.currentTimeMillis();
                }
                if (!str.equals(""))
                    activity.showToast(str, 0, Boolean.TRUE);
                // Returning false leaves this press to the dialog's own handling.
                return false;
            } else if (MainActivity.pendingOperation != null) {
                MainActivity.pendingOperation.cancel();
                // Resetting to 0 makes the next press count as a first press again.
                activity.lastBackPress = 0L;
                AppGlobals.cancelRequested = true;
                activity.abortOperation();
            }
        // All other keys are consumed, including back presses that cancel.
        return true;
    }
}

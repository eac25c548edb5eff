package com.ixtario;

import android.content.DialogInterface;
import android.widget.Button;

/**
 * Shows the activity's alertDialog on the UI thread after DelayedUiRunnable's pause.
 */
class DialogShowRunnable implements Runnable {
    final DelayedUiRunnable worker;

    DialogShowRunnable(DelayedUiRunnable runnable) {
        this.worker = runnable;
    }

    @Override
    public void run() {
        this.worker.activity.alertDialog.show();
        // The buttons are looked up after show(), and the negative one is switched off so the
        // dialog cannot be dismissed with it right away.
        Button button = this.worker.activity.alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (button != null) {
            button.setEnabled(false);
        }
    }
}

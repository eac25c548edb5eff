package com.ixtario;

import android.util.Log;

/**
 * Waits half a second on the calling thread and then has the UI thread show the activity's
 * alertDialog.
 */
class DelayedUiRunnable implements Runnable {
    final MainActivity activity;

    DelayedUiRunnable(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void run() {
        try {
            // Thread.sleep blocks, so this runnable belongs on a background thread and not on the
            // UI thread.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            // An interruption is only logged, and the dialog is shown earlier than planned.
            if (MainActivity.debugLog) {
                Log.e("MainActivity", Log.getStackTraceString(e));
            }
        }
        this.activity.runOnUiThread(new DialogShowRunnable(this));
    }
}

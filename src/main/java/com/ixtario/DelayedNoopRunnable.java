/*
 * Runnable for a worker thread that waits two seconds and then hands control back to the UI thread
 * through a PostedNoopTask built from this runnable.
 */
package com.ixtario;

import android.util.Log;

class DelayedNoopRunnable implements Runnable {
    /**
     * Needed to post to the activity's UI thread.
     */
    final MainActivity activity;

    DelayedNoopRunnable(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    /**
     * Blocks its thread for 2 s, then posts PostedNoopTask to the UI thread. An interrupt only
     * shortens the wait.
     */
    public void run() {
        try {
            Thread.sleep(2000L);
        } catch (InterruptedException e) {
            if (MainActivity.debugLog)
                Log.e("MainActivity", Log.getStackTraceString(e));
        }
        activity.runOnUiThread(new PostedNoopTask(this));
    }
}

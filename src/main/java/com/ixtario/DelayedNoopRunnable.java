package com.ixtario;

import android.util.Log;

class DelayedNoopRunnable implements Runnable {
    final MainActivity activity;

    DelayedNoopRunnable(MainActivity paramMainActivity) {
        this.activity = paramMainActivity;
    }

    /**
     * Blocks its thread for 2 s, then posts PostedNoopTask to the UI thread. An interrupt only
     * shortens the wait.
     */
    public void run() {
        try {
            Thread.sleep(2000L);
        } catch (InterruptedException localInterruptedException) {
            if (MainActivity.debugLog)
                Log.e("MainActivity", Log.getStackTraceString(localInterruptedException));
        }
        activity.runOnUiThread(new PostedNoopTask(this));
    }
}

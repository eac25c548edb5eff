/*
 * Runs off the UI thread, waits 1.5 seconds and then posts DelayedRefreshRunnable, given this task
 * and so its connect flag, on the UI thread.
 */
package com.ixtario;

import android.util.Log;

class StartupDelayTask implements Runnable {

    final MainActivity activity;

    final boolean connect;

    StartupDelayTask(MainActivity mainActivity, boolean flag) {
        super();
        activity = mainActivity;
        connect = flag;
    }

    @Override
    public void run() {
        try {
            // An interrupt only cuts the wait short, and the refresh is still posted.
            Thread.sleep(1500L);
        } catch (InterruptedException e) {
            if (MainActivity.debugLogging)
                Log.e("MainActivity", Log.getStackTraceString(e));
        }
        activity.runOnUiThread(new DelayedRefreshRunnable(this));
    }
}

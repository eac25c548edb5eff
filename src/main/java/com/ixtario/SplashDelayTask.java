/*
 * Runnable that blocks its thread for 1500 ms and then posts SplashFinishRunnable to the UI
 * thread.
 */
package com.ixtario;

import android.util.Log;

/**
 * Waits 1.5 s, then continues on the UI thread.
 */
class SplashDelayTask implements Runnable {
    final MainActivity activity;

    SplashDelayTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(1500L);
        } catch (InterruptedException e) {
            // An interrupt ends the wait early and is logged only with debugLogging. The UI step
            // still runs afterwards.
            if (MainActivity.debugLogging) {
                Log.e("MainActivity", Log.getStackTraceString(e));
            }
        }
        activity.runOnUiThread(new SplashFinishRunnable(this));
    }
}

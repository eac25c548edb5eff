/*
 * Runnable for a worker thread: it polls EcuSession.completed every 100 ms, then posts
 * cancelAltDialog to the UI thread, since dialogs may only be touched there.
 */
package com.ixtario;

import android.util.Log;

/**
 * Waits off the UI thread until the ECU session reports its job completed, then closes the
 * progress dialog that startBackgroundTask opened.
 */
class BackgroundTask implements Runnable {
    final MainActivity activity;

    BackgroundTask(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void run() {
        try {
            while (!EcuSession.completed) {
                Thread.sleep(100L);
            }
        } catch (InterruptedException e) {
            if (MainActivity.debugLogging) {
                Log.e("MainActivity", Log.getStackTraceString(e));
            }
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.cancelAltDialog();
            }
        });
    }
}

/*
 * Runnable for a background thread: it waits 2 s when delayed or 100 ms otherwise, then hands a
 * PollingController to the activity's UI thread. An interrupt only cuts the wait short.
 */
package com.ixtario;

import android.util.Log;

class ConnectionState implements Runnable {
    final MainActivity activity;
    final int code;
    final boolean delayed;

    ConnectionState(MainActivity mainActivity, boolean delayed, int code) {
        this.activity = mainActivity;
        this.delayed = delayed;
        this.code = code;
    }

    public void run() {
        try {
            Thread.sleep(this.delayed ? 2000L : 100L);
        } catch (InterruptedException e) {
            if (MainActivity.debugLog)
                Log.e("MainActivity", Log.getStackTraceString(e));
        }

        activity.runOnUiThread(new PollingController(this));
    }
}

package com.ixtario;

import android.util.Log;

class ConnectionState implements Runnable {
    final MainActivity activity;
    final int code;
    final boolean delayed;

    ConnectionState(MainActivity paramMainActivity, boolean paramBoolean, int paramInt) {
        this.activity = paramMainActivity;
        this.delayed = paramBoolean;
        this.code = paramInt;
    }

    /**
     * Waits 2 s when delayed and 100 ms otherwise. An interrupt shortens the wait, but the reset
     * is still posted to the UI thread.
     */
    public void run() {
        try {
            Thread.sleep(this.delayed ? 2000L : 100L);
        } catch (InterruptedException localInterruptedException) {
            if (MainActivity.debugLog)
                Log.e("MainActivity", Log.getStackTraceString(localInterruptedException));
        }

        activity.runOnUiThread(new PollingController(this));
    }
}

package com.ixtario;

import android.util.Log;

class StartupDelayTask implements Runnable {

    final MainActivity activity;

    final boolean connect;

    StartupDelayTask(MainActivity maina, boolean flag) {
        super();
        activity = maina;
        connect = flag;
    }

    @Override
    public void run() {
        try {
            // Sleeps 1.5 s on the calling thread; an interruption is only logged, and the refresh
            // is still posted to the UI thread.
            Thread.sleep(1500L);
        } catch (InterruptedException interruptedexception) {
            if (MainActivity.debugLogging)
                Log.e("MainActivity", Log.getStackTraceString(interruptedexception));
        }
        activity.runOnUiThread(new DelayedRefreshRunnable(this));
    }
}

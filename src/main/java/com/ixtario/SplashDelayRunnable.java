package com.ixtario;

import android.util.Log;

class SplashDelayRunnable implements Runnable {
    final MainActivity activity;

    SplashDelayRunnable(MainActivity host) {
        activity = host;
    }

    @Override
    public void run() {
        try {
            // Blocks the calling thread, so this must not run on the UI thread. The refresh still
            // follows if the sleep is interrupted.
            Thread.sleep(1500L);
        } catch (InterruptedException e) {
            if (MainActivity.debug) {
                Log.e("MainActivity", Log.getStackTraceString(e));
            }
        }
        activity.runOnUiThread(new RefreshRunnable(this));
    }
}

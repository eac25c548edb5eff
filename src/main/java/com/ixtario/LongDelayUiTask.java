/*
 * Runs off the UI thread, waits six seconds and then posts LoadFailRunnable, given this task, on
 * the UI thread. An interrupt shortens the wait, but the runnable is still posted.
 */
package com.ixtario;

import android.util.Log;

class LongDelayUiTask implements Runnable {

    final MainActivity activity;

    LongDelayUiTask(MainActivity maina) {
        super();
        activity = maina;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(6000L);
        } catch (InterruptedException interruptedexception) {
            if (MainActivity.debugLogging)
                Log.e("MainActivity", Log.getStackTraceString(interruptedexception));
        }
        activity.runOnUiThread(new LoadFailRunnable(this));
    }
}

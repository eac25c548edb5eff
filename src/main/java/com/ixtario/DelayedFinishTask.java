/*
 * Runs off the UI thread, sleeps half a second and then has FinishActivityTask finish the activity
 * on the UI thread.
 */
package com.ixtario;

import android.util.Log;

class DelayedFinishTask implements Runnable {

    final MainActivity activity;

    DelayedFinishTask(MainActivity mainActivity) {
        super();
        activity = mainActivity;
    }

    @Override
    public void run() {
        try {
            // An interrupt only cuts the wait short; it is logged when debug logging is on, and
            // the finish is still posted.
            Thread.sleep(500L);
        } catch (InterruptedException interruptedexception) {
            if (MainActivity.debugLogging)
                Log.e("MainActivity", Log.getStackTraceString(interruptedexception));
        }
        activity.runOnUiThread(new FinishActivityTask(this));
    }
}

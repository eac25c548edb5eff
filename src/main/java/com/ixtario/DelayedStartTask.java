/*
 * Runs off the UI thread, waits one second and then posts ModeResetRunnable on the UI thread. It
 * hands that runnable this task, which carries the testType and skipRepeat values given to the
 * constructor.
 */
package com.ixtario;

import android.util.Log;

class DelayedStartTask implements Runnable {

    final MainActivity activity;

    final int testType;

    final boolean skipRepeat;

    DelayedStartTask(MainActivity mainActivity, int type, boolean flag) {
        super();
        activity = mainActivity;
        testType = type;
        skipRepeat = flag;
    }

    @Override
    public void run() {
        try {
            // An interrupt ends the wait early, but the follow-up runnable is still posted.
            Thread.sleep(1000L);
        } catch (InterruptedException interruptedexception) {
            if (MainActivity.debugLogging)
                Log.e("MainActivity", Log.getStackTraceString(interruptedexception));
        }
        activity.runOnUiThread(new ModeResetRunnable(this));
    }
}

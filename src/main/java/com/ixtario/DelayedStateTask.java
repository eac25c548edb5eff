/*
 * Runs off the UI thread and waits one second. It then runs StatePollingTask on the UI thread of
 * the activity reached through controller.state.
 */
package com.ixtario;

import android.util.Log;

class DelayedStateTask implements Runnable {

    final PollingController controller;

    DelayedStateTask(PollingController pollingcontroller) {
        super();
        controller = pollingcontroller;
    }

    @Override
    public void run() {
        try {
            // An interrupt only shortens the delay, and StatePollingTask still runs.
            Thread.sleep(1000L);
        } catch (InterruptedException interruptedexception) {
            if (MainActivity.debugLogging)
                Log.e("MainActivity", Log.getStackTraceString(interruptedexception));
        }
        controller.state.activity.runOnUiThread(new StatePollingTask(this));
    }
}

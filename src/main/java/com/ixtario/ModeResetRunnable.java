package com.ixtario;

/**
 * Applies the queued run mode once the delayed start completes.
 */
class ModeResetRunnable implements Runnable {

    final DelayedStartTask host;

    ModeResetRunnable(DelayedStartTask host) {
        this.host = host;
    }

    public void run() {
        MainActivity.runMode = MainActivity.nextRunMode;
        // Mode 1 starts a session and leaves starting and idle as they are; any other mode ends
        // the start and marks idle.
        if (MainActivity.runMode == 1) {
            this.host.activity.startSession(true, false, 8);
            return;
        }
        MainActivity.starting = false;
        MainActivity.idle = true;
    }
}

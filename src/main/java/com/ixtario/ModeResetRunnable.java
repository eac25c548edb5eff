package com.ixtario;

/**
 * Repeats the gauge sweep once the delayed start completes.
 */
class ModeResetRunnable implements Runnable {

    final DelayedStartTask host;

    ModeResetRunnable(DelayedStartTask host) {
        this.host = host;
    }

    public void run() {
        // A sweep that was not already running, and not the repeat itself, runs once more.
        if (!this.host.skipRepeat) {
            this.host.activity.startTestSession(true, false, 8);
        }
    }
}

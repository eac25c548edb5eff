package com.ixtario;

/**
 * Zeroes the displayed speed once several checks pass without a location update.
 */
class GpsTimeoutTask implements Runnable {
    final GpsTracker tracker;

    GpsTimeoutTask(GpsTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        // Post-increment: the fourth check stops the chain, 2.5 s after the last fix (1 s, then
        // three 0.5 s repeats).
        if (tracker.stillCount++ > 2) {
            tracker.running = false;
            GpsTracker.frameParser.onSpeedUpdate(0.0f, false);
            tracker.handler.removeCallbacks(tracker.stopCheck);
        } else {
            tracker.handler.postDelayed(tracker.stopCheck, 500L);
        }
    }
}

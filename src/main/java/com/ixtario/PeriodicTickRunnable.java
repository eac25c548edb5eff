/*
 * Each run increments the shared MainActivity.tickCount, calls onTick with the new count and
 * reposts itself after 500 ms on the activity's handler.
 */
package com.ixtario;

class PeriodicTickRunnable implements Runnable {
    final MainActivity activity;

    PeriodicTickRunnable(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void run() {
        int i = MainActivity.tickCount + 1;
        MainActivity.tickCount = i;
        // Starting from 0, ticks 1 to 19 fire; the run that reaches 20 stops reposting.
        if (i < 20) {
            this.activity.onTick(i);
            this.activity.handler.postDelayed(this, 500);
        }
    }
}

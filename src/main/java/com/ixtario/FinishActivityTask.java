/*
 * UI-thread step of DelayedFinishTask that finishes the activity that task holds.
 */
package com.ixtario;

class FinishActivityTask implements Runnable {

    final DelayedFinishTask task;

    FinishActivityTask(DelayedFinishTask delayedfinishtask) {
        super();
        task = delayedfinishtask;
    }

    @Override
    public void run() {
        task.activity.finish();
    }
}

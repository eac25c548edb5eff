package com.ixtario;

class DelayedRefreshRunnable implements Runnable {
    final StartupDelayTask owner;

    DelayedRefreshRunnable(StartupDelayTask task) {
        owner = task;
    }

    @Override
    public void run() {
        // The owner's activity and connect flag are read when this runs, not when it is posted.
        owner.activity.gaugeRpm.setTargetsActive(false, false);
        owner.activity.gaugeMeter.setDisplayMode(false, owner.connect);
    }
}

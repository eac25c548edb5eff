package com.ixtario;

class DelayedRefreshRunnable implements Runnable {
    final StartupDelayTask owner;

    DelayedRefreshRunnable(StartupDelayTask task) {
        owner = task;
    }

    @Override
    public void run() {
        // The owner's activity and enabled flag are read when this runs, not when it is posted.
        owner.activity.statusPanel.update(false, false);
        owner.activity.toolbar.refresh(false, owner.enabled);
    }
}

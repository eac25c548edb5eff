/*
 * Runs for a SplashDelayTask: it sets the static autoConnect flag, then refreshes the menu of the
 * task's activity.
 */
package com.ixtario;

class SplashFinishRunnable implements Runnable {
    final SplashDelayTask owner;

    SplashFinishRunnable(SplashDelayTask task) {
        this.owner = task;
    }

    public void run() {
        // Start-up is done: connecting is allowed, the menu shows the items of the state the start left.
        MainActivity.autoConnect = true;
        this.owner.activity.updateMenu();
    }
}

package com.ixtario;

class StartupRunnable implements Runnable {
    final SplashDelayTask owner;

    StartupRunnable(SplashDelayTask paramSplashDelayTask) {
        this.owner = paramSplashDelayTask;
    }

    public void run() {
        // The flag is set before startMain and updateUi so both see startup as done.
        MainActivity.startupDone = true;
        this.owner.activity.startMain();
        this.owner.activity.updateUi();
    }
}

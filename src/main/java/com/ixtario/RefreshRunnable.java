package com.ixtario;

class RefreshRunnable implements Runnable {
    final SplashDelayRunnable holder;

    RefreshRunnable(SplashDelayRunnable splashDelayRunnable) {
        this.holder = splashDelayRunnable;
    }

    @Override // java.lang.Runnable
    public void run() {
        // displayType 0 redraws dashboard; any other value redraws altDashboard.
        if (MainActivity.displayType == 0) {
            this.holder.activity.dashboard.redraw(false, false);
        } else {
            this.holder.activity.altDashboard.redraw(false, false);
        }
    }
}

package com.ixtario;

class RefreshRunnable implements Runnable {
    final SplashDelayRunnable holder;

    RefreshRunnable(SplashDelayRunnable splashDelayRunnable) {
        this.holder = splashDelayRunnable;
    }

    @Override // java.lang.Runnable
    public void run() {
        // The sweep back: needles return to their low values.
        this.holder.activity.gaugeRpm.setTargetsActive(false, false);
    }
}

package com.ixtario;

class CountdownRunnable implements Runnable {
    final MainActivity activity;

    CountdownRunnable(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void run() {
        if (MainActivity.countdownActive) {
            MainActivity.countdownSeconds--;
            this.activity.updateProgress(MainActivity.countdownSeconds, 3);
            if (MainActivity.countdownSeconds <= 0) {
                this.activity.onCountdownFinished();
                return;
            }
        } else if (EcuLink.paused) {
            return;
        } else {
            if (++MainActivity.waitSeconds >= 25) {
                this.activity.onWaitTimeout(true);
                return;
            }
            this.activity.showWaitSeconds(MainActivity.waitSeconds);
        }
        this.activity.handler.postDelayed(this, 1000);
    }
}

package com.ixtario;

class OutOfMemoryRunnable implements Runnable {
    final MainActivity activity;
    final OutOfMemoryError error;

    OutOfMemoryRunnable(MainActivity paramMainActivity, OutOfMemoryError paramOutOfMemoryError) {
        this.activity = paramMainActivity;
        this.error = paramOutOfMemoryError;
    }

    public void run() {
        // getMessage may return null, and that value is passed on as it stands.
        this.activity.showToast(error.getMessage(), Boolean.TRUE);
    }
}

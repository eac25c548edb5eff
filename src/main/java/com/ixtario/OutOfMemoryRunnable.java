/*
 * Runnable that shows the caught OutOfMemoryError's message as a toast on the activity when run.
 */
package com.ixtario;

class OutOfMemoryRunnable implements Runnable {
    final MainActivity activity;
    final OutOfMemoryError error;

    OutOfMemoryRunnable(MainActivity mainActivity, OutOfMemoryError error) {
        this.activity = mainActivity;
        this.error = error;
    }

    public void run() {
        this.activity.showToast(error.getMessage(), Boolean.TRUE);
    }
}

/*
 * Runnable that shows the OutOfMemoryError's message through showMessage with 0 and Boolean.TRUE.
 * A null message is passed on as is.
 */
package com.ixtario;

class MemoryErrorReporter implements Runnable {
    final MainActivity activity;
    final OutOfMemoryError error;

    MemoryErrorReporter(MainActivity activity, OutOfMemoryError error) {
        this.activity = activity;
        this.error = error;
    }

    @Override
    public void run() {
        activity.showMessage(error.getMessage(), 0, Boolean.TRUE);
    }
}

/*
 * Runnable that shows the exception's message through showMessage with 0 and Boolean.TRUE. A null
 * getMessage() is passed on as is.
 */
package com.ixtario;

class ExceptionReporter implements Runnable {
    final MainActivity activity;
    final Exception error;

    ExceptionReporter(MainActivity activity, Exception error) {
        this.activity = activity;
        this.error = error;
    }

    @Override
    public void run() {
        activity.showMessage(error.getMessage(), 0, Boolean.TRUE);
    }
}

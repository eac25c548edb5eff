/*
 * Holds an IOException and, when run, passes its message to MainActivity.showError with the fixed
 * arguments 10 and Boolean.TRUE.
 */
package com.ixtario;

import java.io.IOException;

class ErrorMessageRunnable implements Runnable {
    final MainActivity activity;
    final IOException error;

    ErrorMessageRunnable(MainActivity mainActivity, IOException iOException) {
        this.activity = mainActivity;
        this.error = iOException;
    }

    @Override
    public void run() {
        this.activity.showError(this.error.getMessage(), 10, Boolean.TRUE);
    }
}

/*
 * Runnable that shows the IOException's message through showMessage with 0 and Boolean.TRUE. A
 * null message is passed on as is.
 */
package com.ixtario;

import java.io.IOException;

class IoErrorReporter implements Runnable {
    final MainActivity activity;
    final IOException error;

    IoErrorReporter(MainActivity activity, IOException error) {
        this.activity = activity;
        this.error = error;
    }

    @Override
    public void run() {
        activity.showMessage(error.getMessage(), 0, Boolean.TRUE);
    }
}

/*
 * UI runnable that shows a caught MalformedURLException's message through the activity's
 * showNotice, passing 10 and true as the other arguments.
 */
package com.ixtario;

import java.net.MalformedURLException;

class MalformedUrlMessageTask implements Runnable {

    final MainActivity activity;

    final MalformedURLException exception;

    MalformedUrlMessageTask(MainActivity mainActivity, MalformedURLException malformedUrlException) {
        super();
        activity = mainActivity;
        exception = malformedUrlException;
    }

    @Override
    public void run() {
        activity.showNotice(exception.getMessage(), 10, true);
    }
}

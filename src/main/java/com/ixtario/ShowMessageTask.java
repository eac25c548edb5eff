package com.ixtario;

/**
 * Wraps one toast as a Runnable so it can be posted; the text is fixed at construction.
 */
class ShowMessageTask implements Runnable {

    final MainActivity activity;
    final String message;

    ShowMessageTask(MainActivity parent, String text) {
        activity = parent;
        message = text;
    }

    public void run() {
        activity.showToast(message, true);
    }
}

package com.ixtario;

class CancelActivityTask implements Runnable {

    final MainActivity activity;

    CancelActivityTask(MainActivity mainActivity) {
        super();
        activity = mainActivity;
    }

    @Override
    public void run() {
        // The timeout has run, so there is nothing left to remove; then finishes the Bluetooth
        // enable request started with request code 3.
        MainActivity.bluetoothTimeoutPosted = false;
        activity.finishActivity(3);
    }
}

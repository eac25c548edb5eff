package com.ixtario;

class CancelActivityTask implements Runnable {

    final MainActivity activity;

    CancelActivityTask(MainActivity maina) {
        super();
        activity = maina;
    }

    @Override
    public void run() {
        // The timeout has run, so there is nothing left to remove; then finishes the Bluetooth
        // enable request started with request code 3.
        MainActivity.bluetoothTimeoutPosted = false;
        activity.finishActivity(3);
    }
}

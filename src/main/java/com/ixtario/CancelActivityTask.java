package com.ixtario;

class CancelActivityTask implements Runnable {

    final MainActivity activity;

    CancelActivityTask(MainActivity maina) {
        super();
        activity = maina;
    }

    @Override
    public void run() {
        // Clears the flag, then finishes the sub-activity started with request code 3.
        MainActivity.subActivityActive = false;
        activity.finishActivity(3);
    }
}

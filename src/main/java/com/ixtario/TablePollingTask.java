/*
 * Self-rescheduling UI task that updates the table's data and redraws it.
 */
package com.ixtario;

class TablePollingTask implements Runnable {

    final TableActivity activity;

    TablePollingTask(TableActivity tableactivity) {
        super();
        activity = tableactivity;
    }

    @Override
    public void run() {
        activity.table.update();
        // Reposting itself on the activity's handler every 500 ms keeps the refresh going until it
        // is removed from that handler.
        activity.handler.postDelayed(this, 500L);
        activity.table.invalidate();
    }
}

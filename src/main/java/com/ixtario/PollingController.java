/*
 * Runs on the UI thread after ConnectionState's wait: clears the gauge reading, the status view
 * flags and the ECU link mode, then starts a new thread with DelayedStateTask. The gauge state is
 * reset only when not connected.
 */
package com.ixtario;

class PollingController implements Runnable {
    final ConnectionState source;

    PollingController(ConnectionState connectionState) {
        this.source = connectionState;
    }

    public void run() {
        if (!MainActivity.isConnected)
            this.source.activity.gauge.setState(false, false);
        this.source.activity.gauge.setReading(false, 0.0F);
        this.source.activity.updateReading(0.0F);
        this.source.activity.statusView.setCloseLoop(false);
        this.source.activity.statusView.setTPS(false);
        this.source.activity.statusView.setBalanced(0);
        MainActivity.ecuLink.setMode(0);
        new Thread(new DelayedStateTask(this)).start();
    }
}

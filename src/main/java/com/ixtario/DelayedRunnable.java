/*
 * Sleeps 100 ms, then posts a SignalSendRunnable to the UI thread, which reads this object's
 * address to shift it out.
 */
package com.ixtario;

import android.util.Log;

final class DelayedRunnable implements Runnable {
    final int address;

    DelayedRunnable(int address) {
        this.address = address;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            if (EcuSession.debugLog) {
                Log.e("ISORead", Log.getStackTraceString(e));
            }
        }
        EcuSession.activity.runOnUiThread(new SignalSendRunnable(this));
    }
}

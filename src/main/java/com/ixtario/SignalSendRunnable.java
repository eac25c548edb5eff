package com.ixtario;

import android.os.SystemClock;

class SignalSendRunnable implements Runnable {
    final DelayedRunnable task;

    SignalSendRunnable(DelayedRunnable delayedRunnable) {
        this.task = delayedRunnable;
    }

    @Override
    public void run() {
        // Shifts the bits out one every 200 ms, toggling the break state whenever the bit changes
        int bits = (this.task.address * 4) + 1025;
        byte level = 0;
        // Eleven bits at 200 ms each take about 2.2 s.
        for (int n = 0; n < 11; n++) {
            SystemClock.sleep(200);
            byte bit = (byte) (bits & 1);
            // The line is assumed low at the start. Bit 0 is always 1, so the first bit always
            // toggles.
            if (bit != level) {
                FtdiModeControl.setBreakState(bit);
            }
            bits /= 2;
            level = bit;
        }
        FtdiModeControl.nextDelay = 25;
        FtdiModeControl.sendData(null, 3, false, false);
    }
}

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
        int i = (this.task.address * 4) + 1025;
        byte b = 0;
        // Eleven bits at 200 ms each take about 2.2 s.
        for (int i2 = 0; i2 < 11; i2++) {
            SystemClock.sleep(200);
            byte b2 = (byte) (i & 1);
            // The line is assumed low at the start. Bit 0 is always 1, so the first bit always
            // toggles.
            if (b2 != b) {
                FtdiModeControl.setBreakState(b2);
            }
            i /= 2;
            b = b2;
        }
        FtdiModeControl.nextDelay = 25;
        FtdiModeControl.sendData(null, 3, false, false);
    }
}

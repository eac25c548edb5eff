package com.ixtario;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

class LedBlinkThread extends Thread {

    final LedBar ledBar;

    final Handler h;

    LedBlinkThread(LedBar ledbar, Handler handler) {
        super();
        ledBar = ledbar;
        h = handler;
        // Runs at Thread.MIN_PRIORITY.
        setPriority(1);
    }

    @Override
    public void run() {
        while (ledBar.blinking) {
            // Factor 2 normally, 1 with warnings or fast blink on; e.g. factor 2 keeps the LED on
            // 100 ms and off 300 ms.
            int i = LedBar.warningCount <= 0 &  EcuSession.fastBlink == false ? 2 : 1;
            long l = ledBar.blinkOn ? i * 50 : i * 150;
            try {
                Thread.sleep(l);
            } catch (InterruptedException interruptedexception) {
                if (LedBar.debugLogging)
                    Log.e("LedBar", Log.getStackTraceString(interruptedexception));
            }
            ledBar.blinkOn = !ledBar.blinkOn;
            Message message = h.obtainMessage();
            h.sendMessage(message);
        }
    }
}

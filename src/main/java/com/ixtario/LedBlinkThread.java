/*
 * Low-priority thread that flips ledBar.blinkOn in a loop for as long as ledBar.blinking holds.
 * After each flip it sends an empty message to the handler, so the LED's state is applied on the
 * handler's thread.
 */
package com.ixtario;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

class LedBlinkThread extends Thread {

    final LedBar ledBar;

    final Handler handler;

    LedBlinkThread(LedBar ledbar, Handler handler) {
        super();
        ledBar = ledbar;
        this.handler = handler;
        setPriority(Thread.MIN_PRIORITY);
    }

    @Override
    public void run() {
        // blinking is re-read on every pass, so clearing it stops the thread after the current
        // sleep and one last flip.
        while (ledBar.blinking) {
            // factor is 2 (slow blinking) only when warningCount is zero or less and fastBlink is
            // off; otherwise it is 1.
            int factor = LedBar.warningCount <= 0 &  EcuSession.fastBlink == false ? 2 : 1;
            // The sleep while blinkOn is true is the lit phase: slow mode gives 100 ms on and 300
            // ms off, fast mode gives 50 ms on and 150 ms off.
            long delay = ledBar.blinkOn ? factor * 50 : factor * 150;
            try {
                Thread.sleep(delay);
            } catch (InterruptedException interruptedexception) {
                if (LedBar.debugLogging)
                    Log.e("LedBar", Log.getStackTraceString(interruptedexception));
            }
            ledBar.blinkOn = !ledBar.blinkOn;
            Message message = handler.obtainMessage();
            handler.sendMessage(message);
        }
    }
}

/*
 * Handler whose every message sets the LED bar's state: 1 only when blinkOn, blinking and
 * LedBar.ledEnabled all hold, otherwise 0.
 */
package com.ixtario;

import android.os.Handler;
import android.os.Message;

class LedBarHandler extends Handler {

    final LedBar ledBar;

    LedBarHandler(LedBar ledbar) {
        super();
        ledBar = ledbar;
    }

    @Override
    public void handleMessage(Message message) {
        ledBar.setState(ledBar.blinkOn && ledBar.blinking && LedBar.ledEnabled ? 1 : 0);
    }
}

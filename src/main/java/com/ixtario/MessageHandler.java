/*
 * Runs the serial link's work on the looper thread that owns this Handler, chosen by message.what,
 * using FtdiModeControl's static buffer and counters. Code 0 runs a state-machine step, code 1
 * handles one received frame in scratchBuffer from frameStart over rxCount bytes, and code 2 hands
 * the whole buffer to the activity. Because each message is handled in turn on that one thread,
 * the shared statics are never touched by two of these steps at once.
 */
package com.ixtario;

import android.os.Handler;
import android.os.Message;

class MessageHandler extends Handler {
    final FtdiModeControl host;

    MessageHandler(FtdiModeControl ftdiModeControl) {
        this.host = ftdiModeControl;
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case 0:
                // The send time is stamped before the step, which the state machine can then
                // compare with the current time.
                FtdiModeControl.lastTxMillis = System.currentTimeMillis();
                this.host.runStateMachine();
                return;
            case 1:
                // Every frame is logged first, whichever mode then handles it.
                MainActivity.writeLine(MainActivity.logWriter, "", FtdiModeControl.scratchBuffer, FtdiModeControl.frameStart, FtdiModeControl.rxCount, true);
                if (EcuSession.fastMode) {
                    // In fast mode only a frame that passes checkFrame resets the mode and tick
                    // counters, and with walbroActive it also restarts the send timer; a failed
                    // check leaves all of them as they were.
                    if (EcuSession.checkFrame(FtdiModeControl.scratchBuffer, FtdiModeControl.frameStart, FtdiModeControl.rxCount)) {
                        FtdiModeControl.modeCount = 0;
                        FtdiModeControl.tickCount = 0;
                        if (FtdiModeControl.walbroActive) {
                            FtdiModeControl.lastTxMillis = System.currentTimeMillis();
                            return;
                        }
                        return;
                    }
                    return;
                }
                // In normal mode the frame and the echoPending flag go to processFrame, and
                // tickCount always resets afterwards.
                EcuSession.processFrame(FtdiModeControl.scratchBuffer, FtdiModeControl.frameStart, FtdiModeControl.rxCount, FtdiModeControl.echoPending);
                FtdiModeControl.tickCount = 0;
                return;
            case 2:
                FtdiModeControl.mainActivity.handleBuffer(FtdiModeControl.scratchBuffer);
                return;
            default:
                return;
        }
    }
}

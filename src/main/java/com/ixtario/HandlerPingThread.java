/*
 * Background thread that sends message code 0 to the given handler about every 250 ms while
 * FtdiModeControl.readerStarted is true.
 */
package com.ixtario;

import android.os.Handler;
import android.os.Message;

class HandlerPingThread extends Thread {
   final Handler handler;

   HandlerPingThread(Handler deviceHandler) {
      handler = deviceHandler;
      setPriority(NORM_PRIORITY);
   }

   @Override
   public void run() {
      // The flag is checked before each sleep, so if it clears mid-sleep one more message is still
      // sent.
      while (FtdiModeControl.readerStarted) {
         FtdiModeControl.sleepMs(250);
         Message message = handler.obtainMessage(0);
         handler.sendMessage(message);
      }
   }
}

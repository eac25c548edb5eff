/*
 * Handler callback that shows the activity's input dialog when a message has arg1 equal to 1 and
 * the dialog is not null.
 */
package com.ixtario;

import android.os.Handler;
import android.os.Message;

class DialogShowHandlerCallback implements Handler.Callback {
   final MainActivity activity;

   DialogShowHandlerCallback(MainActivity context) {
      activity = context;
   }

   @Override
   public boolean handleMessage(Message msg) {
      if ((msg.arg1 == 1) && (activity.inputDialog != null)) {
         activity.inputDialog.show();
      }
      // Returning false lets the Handler go on to its own handleMessage as well.
      return false;
   }
}

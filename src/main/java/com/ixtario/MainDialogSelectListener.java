package com.ixtario;

import android.content.DialogInterface;

/**
 * Sends the mode's command when it is positive; otherwise runs the mode directly.
 */
class MainDialogSelectListener implements DialogInterface.OnClickListener {
   final MainActivity activity;

   MainDialogSelectListener(MainActivity activity_dialog) {
      activity = activity_dialog;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      // A zero or negative command means the mode has no command to send.
      if (MainActivity.modeCommands[activity.selectedMode] > 0) {
         activity.sendModeCommand(MainActivity.modeCommands[activity.selectedMode], 28);
      } else {
         activity.runMode(activity.selectedMode);
      }
   }
}

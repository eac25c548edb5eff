package com.ixtario;

import android.content.DialogInterface;

/**
 * Passes the index fixed at construction, no matter which button was clicked.
 */
class MainDialogIndexListener implements DialogInterface.OnClickListener {
   final MainActivity activity;
   final int index;

   MainDialogIndexListener(MainActivity activity_dialog, int dialogIndex) {
      activity = activity_dialog;
      index = dialogIndex;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      activity.handleDialogIndex(index);
   }
}

/*
 * Routes a dialog button to MainActivity.handleAction with false and the dialog index, unlike
 * NegativeClickListener, whose flag is chosen when it is built.
 */
package com.ixtario;

import android.content.DialogInterface;

/**
 * Declines the action fixed at construction, no matter which button was clicked.
 */
class NeutralClickListener implements DialogInterface.OnClickListener {
   final MainActivity activity;
   final int index;

   NeutralClickListener(MainActivity activity_dialog, int dialogIndex) {
      activity = activity_dialog;
      index = dialogIndex;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      activity.handleAction(false, index);
   }
}

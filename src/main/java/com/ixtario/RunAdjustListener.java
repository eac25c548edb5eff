/*
 * Button handler that forwards every click, whatever the button, to the activity's handleAction
 * with the flag true and action 28.
 */
package com.ixtario;

import android.content.DialogInterface;

/**
 * Runs the adjust command picked in the list (action 28 queues requestCount).
 */
class RunAdjustListener implements DialogInterface.OnClickListener {
   final MainActivity activity;

   RunAdjustListener(MainActivity activity_dialog) {
      activity = activity_dialog;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      activity.handleAction(true, 28);
   }
}

/*
 * Click handler for the start/stop button that either queues command 8 or, in state 2, stops the
 * run and returns to idle.
 */
package com.ixtario;

import android.view.View;

class MainStartStopClickListener implements View.OnClickListener {
   final MainActivity activity;

   MainStartStopClickListener(MainActivity mainActivity) {
      activity = mainActivity;
   }

   @Override
   public void onClick(View v) {
      // A holdCounter above 4 means the press was released before the hold timer counted down,
      // e.g. 6 right after a press; together with no pending command this starts the run.
      if ((activity.buttonCommand <= 0) & (activity.holdCounter > 4)) {
         activity.buttonCommand = 8;
         activity.buttonState = 2;
      } else if (activity.buttonState == 2) {
         activity.buttonCommand = -1;
         activity.holdCounter = -1;
         activity.stopRun(true);
         activity.updateState(MainActivity.idleState);
      }
   }
}

package com.ixtario;

import android.view.MotionEvent;
import android.view.View;

/**
 * Starts a hold timer on press; a release after a hold sets the hold command, and a short tap is
 * left to the click listener.
 */
class PressHoldTouchListener implements View.OnTouchListener {
   final MainActivity activity;

   PressHoldTouchListener(MainActivity activity_main) {
      activity = activity_main;
   }

   @Override
   public boolean onTouch(View v, MotionEvent event) {
      // Masking drops the pointer index so multi-touch events match the plain actions.
      switch (event.getAction() & MotionEvent.ACTION_MASK) {
         case MotionEvent.ACTION_DOWN:

            activity.holdCounter = 6;

            activity.holdHandler.removeCallbacks(activity.holdRunnable);
            // The old callback is removed first, so only one hold runnable is pending at a time.
            activity.holdHandler.postDelayed(activity.holdRunnable, 500);

            // Returning false leaves the event unconsumed, so the view's click listener still
            // fires.
            return false;
         case MotionEvent.ACTION_UP:
            // Once the hold timer has counted down to 4 or below, the release sets command 1. A
            // shorter press leaves the counter above 4, and MainStartStopClickListener, with no
            // command pending, starts the run.
            if (activity.holdCounter <= 4) {
               activity.buttonCommand = 1;
               activity.buttonState = 1;
            }
            return false;
         default:
            break;
      }
      return false;
   }
}

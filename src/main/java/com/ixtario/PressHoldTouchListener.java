package com.ixtario;

import android.view.MotionEvent;
import android.view.View;

/**
 * Starts a hold timer on press and treats an early release as a tap.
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
            // a short press (hold not yet reached) counts as a plain tap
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

/*
 * On touch down, resets the activity's holdCounter to 6 and schedules holdRunnable 500 ms later.
 * On touch up, it records tapAction 1 and tapState 2, but only when the counter has fallen to 4 or
 * below.
 */
package com.ixtario;

import android.view.MotionEvent;
import android.view.View;

class HoldTouchListener implements View.OnTouchListener {
   final MainActivity activity;

    HoldTouchListener(MainActivity mainActivity) {
        activity = mainActivity;
    }

    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Masking drops the pointer index.
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                activity.holdCounter = 6;
                // Removing the callback first keeps only one hold callback pending when touches
                // repeat.
                activity.holdHandler.removeCallbacks(activity.holdRunnable);
                activity.holdHandler.postDelayed(activity.holdRunnable, 500);
                break;
            case MotionEvent.ACTION_UP:
                if (activity.holdCounter <= 4) {
                    activity.tapAction = 1;
                    activity.tapState = 2;
                    break;
                }
            default:
                break;
        }
        // Returning false leaves the event unconsumed, so the view's own handling still runs.
        return false;
    }
}

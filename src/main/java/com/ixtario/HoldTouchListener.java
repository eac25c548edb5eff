package com.ixtario;

import android.view.MotionEvent;
import android.view.View;

class HoldTouchListener implements View.OnTouchListener {
   final MainActivity activity;

    HoldTouchListener(MainActivity mainActivity) {
        activity = mainActivity;
    }

    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Masking with 255 drops the pointer index. 0 is ACTION_DOWN and 1 is ACTION_UP.
        switch (motionEvent.getAction() & 255) {
            case 0:
                activity.holdCounter = 6;
                // Removing the pending runnable first keeps only one hold timer queued per press.
                activity.holdHandler.removeCallbacks(activity.holdRunnable);
                activity.holdHandler.postDelayed(activity.holdRunnable, 500);
                break;
            case 1:
                // The press counts as a tap only if holdCounter has dropped from 6 to 4 or below.
                if (activity.holdCounter <= 4) {
                    activity.tapAction = 1;
                    activity.tapState = 2;
                    break;
                }
            default:
                break;
        }
        // Returns false so the view still receives the event.
        return false;
    }
}

/*
 * List-click handler that stores the picked row in the activity's listIndex, where RunListener
 * reads it to queue the test.
 */
package com.ixtario;

import android.content.DialogInterface;

/**
 * Records the test picked in the list; the run button starts it.
 */
class TestChoiceListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    TestChoiceListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.listIndex = which;
    }
}

/*
 * Dialog button handler bound to one action index, so every click repeats the same
 * MainActivity.handleAction call with true, whichever button is pressed.
 */
package com.ixtario;

import android.content.DialogInterface;

class AgainClickListener
        implements DialogInterface.OnClickListener {
    final MainActivity activity;
    /**
     * Fixed at construction, so each dialog needs its own listener for a different action.
     */
    final int index;

    AgainClickListener(MainActivity mainActivity, int index) {
        this.activity = mainActivity;
        this.index = index;
    }

    public void onClick(DialogInterface dialog,
                        int which) {
        // Runs the action for the index fixed at construction. The clicked button is ignored.
        this.activity.handleAction(true, this.index);
    }
}

package com.ixtario;

import android.content.DialogInterface;

/**
 * Applies the profile picked in the dialog. On a switch into mode 3 it hands over to
 * onModeChanged; otherwise it finishes the selection.
 */
class ProfileSelectListener implements DialogInterface.OnClickListener {
    final String[] names;
    final int[] modes;
    final MainActivity activity;

    ProfileSelectListener(MainActivity mainActivity, String[] strArr, int[] iArr) {
        this.activity = mainActivity;
        this.names = strArr;
        this.modes = iArr;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // A negative index means nothing has been picked yet, so the click does nothing.
        if (this.activity.selectedIndex >= 0) {
            MainActivity.selectionPending = false;
            this.activity.refreshState(MainActivity.currentState, false, false, MainActivity.stateFlag, MainActivity.stateValue, false);
            MainActivity.selectedName = this.names[this.activity.selectedIndex];
            // The mode is captured before selectProfile so that a transition into mode 3 can be
            // told apart from staying in it.
            int previousMode = MainActivity.currentMode;
            MainActivity mainActivity = this.activity;
            int newMode = mainActivity.selectProfile(this.modes[mainActivity.selectedIndex], false);
            if (newMode != previousMode && newMode == 3) {
                this.activity.onModeChanged(true);
            } else {
                this.activity.finishSelection();
            }
        }
    }
}

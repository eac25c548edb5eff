/*
 * Confirms a list choice: with an item selected, it clears selectionPending, refreshes state,
 * records the item's name and switches profile to its mode, then either reports a mode change or
 * finishes the selection.
 */
package com.ixtario;

import android.content.DialogInterface;

class SelectItemConfirmListener implements DialogInterface.OnClickListener {
    /**
     * Indexed in parallel with modes: entry k names the item whose mode is modes[k].
     */
    final String[] names;
    final int[] modes;
    final boolean finish;
    final MainActivity activity;

    SelectItemConfirmListener(MainActivity mainActivity, String[] strArr, int[] iArr, boolean z) {
        this.activity = mainActivity;
        this.names = strArr;
        this.modes = iArr;
        this.finish = z;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // A negative selectedIndex means nothing was picked, so the click is ignored.
        if (this.activity.selectedIndex >= 0) {
            MainActivity.selectionPending = false;
            this.activity.refreshState(MainActivity.currentState, false, false, MainActivity.stateFlag, MainActivity.stateValue, false);
            MainActivity.selectedName = this.names[this.activity.selectedIndex];
            // The mode is saved before selectProfile so a change can be detected afterwards.
            int previousMode = MainActivity.currentMode;
            int newMode = this.activity.selectProfile(this.modes[this.activity.selectedIndex], false);
            // onModeChanged runs, with the finish flag, only when the mode moves to 3 from another
            // value; otherwise finishSelection runs only if finish is set.
            if (newMode != previousMode && newMode == 3) {
                this.activity.onModeChanged(this.finish);
            } else if (this.finish) {
                this.activity.finishSelection();
            }
        }
    }
}

/*
 * Implements a hidden tap sequence that toggles advanced mode through the activity's unlock
 * counters.
 */
package com.ixtario;

import android.view.View;

class ToggleClickListener implements View.OnClickListener {
    final MainActivity activity;

    ToggleClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        // Once unlockTaps exceeds 4 while unlockTimer is not positive, this click arms stage 1
        // with a timer of 8.
        if ((!(this.activity.unlockTimer > 0)) & (this.activity.unlockTaps > 4)) {
            this.activity.unlockTimer = 8;
            this.activity.unlockStage = 1;
            return;
        }
        if (this.activity.unlockStage == 1) {
            this.activity.unlockTimer = -1;
            this.activity.unlockTaps = -1;
            // Flips the static flag first, so the UI, the menu and the connection refresh see the
            // new mode.
            boolean enabled = !MainActivity.advancedMode;
            MainActivity.advancedMode = enabled;
            this.activity.setAdvancedMode(enabled, false);
            this.activity.updateMenu();
            if (MainActivity.connectionType == 3) {
                MainActivity.connection.refreshState();
            }
        }
    }
}

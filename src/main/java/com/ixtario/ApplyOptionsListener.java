package com.ixtario;

import android.content.DialogInterface;

class ApplyOptionsListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final boolean originalFlag;
    final int selectedIndex;

    ApplyOptionsListener(MainActivity mainActivity, int index, boolean flag) {
        this.activity = mainActivity;
        this.selectedIndex = index;
        this.originalFlag = flag;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int which) {
        // A checked first box gives unitMode 1, otherwise 0. It is applied first, and data is
        // reloaded only if it differs from selectedIndex.
        MainActivity.unitMode = this.activity.settingChecks[0] ? 1 : 0;
        this.activity.applyUnitMode(MainActivity.unitMode, true);
        if (this.selectedIndex != MainActivity.unitMode) {
            this.activity.reloadData();
        }
        // Toggles only when the second box changed; !originalFlag is then its new state.
        if (this.originalFlag != this.activity.settingChecks[1]) {
            this.activity.toggleOption(!this.originalFlag, true);
        }
    }
}

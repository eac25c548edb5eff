package com.ixtario;

import android.content.DialogInterface;

class SpeedConfirmListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final boolean[] selections;
    final boolean originalFlag;
    final int selectedIndex;

    SpeedConfirmListener(MainActivity mainActivity, boolean[] selections, int index, boolean flag) {
        this.activity = mainActivity;
        this.selections = selections;
        this.selectedIndex = index;
        this.originalFlag = flag;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int which) {
        // A checked first box gives speedUnit 1 (mph), otherwise 0. The gauges are told only if
        // it differs from selectedIndex.
        MainActivity.speedUnit = this.selections[0] ? 1 : 0;
        if (this.selectedIndex != MainActivity.speedUnit) {
            this.activity.gaugeRpm.setState(MainActivity.speedUnit, false);
            MainActivity.sensorView.setSpeedUnit(MainActivity.speedUnit, true);
        }
        // Switches GPS only when the second box changed; !originalFlag is then its new state.
        if (this.originalFlag != this.selections[1]) {
            this.activity.setGpsStatus(!this.originalFlag);
        }
    }
}

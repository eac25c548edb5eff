/*
 * OK handler of the speed dialog. It compares the two boxes in the shared selections array with
 * the unit and GPS state captured when the dialog was built. Only what changed is applied, to the
 * rpm gauge, the sensor grid and the GPS status.
 */
package com.ixtario;

import android.content.DialogInterface;

class SpeedConfirmListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final boolean[] selections;
    final boolean originalGps;
    /**
     * Captured at construction; comparing against them skips redraws and GPS switching when
     * nothing changed.
     */
    final int originalUnit;

    SpeedConfirmListener(MainActivity mainActivity, boolean[] selections, int unit, boolean gps) {
        this.activity = mainActivity;
        this.selections = selections;
        this.originalUnit = unit;
        this.originalGps = gps;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int which) {
        // A checked first box gives speedUnit 1 (mph), otherwise 0. The gauges are told only if
        // it differs from originalUnit.
        MainActivity.speedUnit = this.selections[0] ? 1 : 0;
        if (this.originalUnit != MainActivity.speedUnit) {
            this.activity.gaugeRpm.setState(MainActivity.speedUnit, false);
            // The redraw flag is true, so speed cells switch between km/h and mph at once.
            MainActivity.sensorView.setSpeedUnit(MainActivity.speedUnit, true);
        }
        // Switches GPS only when the second box changed; !originalGps is then its new state.
        if (this.originalGps != this.selections[1]) {
            this.activity.setGpsStatus(!this.originalGps);
        }
    }
}

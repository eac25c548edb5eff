/*
 * OK calls showServiceDialog, which reads the unit that UnitChoiceListener left in fuelLevel; the
 * button index is ignored.
 */
package com.ixtario;

import android.content.DialogInterface;

/**
 * Goes on to the service interval list in the chosen unit.
 */
class UnitOkListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    UnitOkListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.showServiceDialog();
    }
}

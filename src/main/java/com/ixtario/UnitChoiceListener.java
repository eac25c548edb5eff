/*
 * Each tap stores the tapped position straight into MainActivity.fuelLevel; nothing is sent or
 * shown until UnitOkListener opens the service list.
 */
package com.ixtario;

import android.content.DialogInterface;

/**
 * Records the unit picked in the list: 0 km, 1 miles, as showServiceDialog reads fuelLevel.
 */
class UnitChoiceListener implements DialogInterface.OnClickListener {
    UnitChoiceListener(MainActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MainActivity.fuelLevel = which;
    }
}

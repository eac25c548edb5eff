/*
 * OK handler of the sensor list. It hands the mask filled by SensorChoiceListener to the
 * activity's computeHighlight together with the page group. Integer division drops the last digit,
 * so currentGroup 53 gives group 5.
 */
package com.ixtario;

import android.content.DialogInterface;

/**
 * Applies the ticked sensors to the sensor page: the list is the one menu_list opened for the
 * page's group (currentGroup / 10), so computeHighlight rebuilds that group's cells and masks.
 */
class SensorSelectOkListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final boolean[] selectionMask;

    SensorSelectOkListener(MainActivity activity, boolean[] selectionMask) {
        this.activity = activity;
        this.selectionMask = selectionMask;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.computeHighlight(selectionMask, MainActivity.currentGroup / 10);
    }
}

/*
 * OK handler of the service dialog. It copies the row stored by ServiceChoiceListener into
 * EcuSession.serviceSelection, then takes the matching code as fallbackCommand. Finally it clears
 * pendingState and moves the activity to state 11.
 */
package com.ixtario;

import android.content.DialogInterface;

/**
 * Sends the service reset code of the picked interval ("33" km or "34" miles, then the interval
 * in hundreds, in hex).
 */
class ServiceOkListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    /**
     * Codes in list order; alertResult indexes them directly, so there must be one for each row.
     */
    final String[] values;

    ServiceOkListener(MainActivity activity, String[] values) {
        this.activity = activity;
        this.values = values;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        EcuSession.serviceSelection = MainActivity.alertResult;
        // sent to the dashboard (command 11) once its 0D exchange answers 8D 01
        MainActivity.fallbackCommand = values[MainActivity.alertResult];
        MainActivity.pendingState = 0;
        activity.setState(11);
    }
}

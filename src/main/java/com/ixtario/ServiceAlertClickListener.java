/*
 * Dialog button handler that records the next service distance and, unless service is locked or
 * the model type is 12, a due date one year ahead, then shows a confirmation alert. When service
 * is locked or the model type is 12, it saves the service data directly instead.
 */
package com.ixtario;

import android.content.DialogInterface;

import java.util.Calendar;

class ServiceAlertClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final int[] mileageRef;

    ServiceAlertClickListener(MainActivity host, int[] milage) {
        activity = host;
        mileageRef = milage;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The sum is stored scaled by 16/10 when distanceUnit is 1, using integer math. Example:
        // 1000 + 500 = 1500, and 1500 × 16 / 10 = 2400.
        MainActivity.serviceData[0] = (((activity.currentMileage + mileageRef[0]) *
                (MainActivity.distanceUnit == 1 ? 16 : 10)) / 10);
        MainActivity.serviceData[5] = mileageRef[0];
        // The non-short-circuit & evaluates both tests. They have no side effects.
        if (!MainActivity.serviceLocked
                & MainActivity.modelType != 12) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, 365);
            // The year is kept as two digits. MONTH is zero-based in Calendar, hence the + 1.
            MainActivity.serviceData[1] = calendar.get(Calendar.YEAR) % 100;
            MainActivity.serviceData[2] = (calendar.get(Calendar.MONTH) + 1);
            MainActivity.serviceData[3] = calendar.get(Calendar.DAY_OF_MONTH);
            MainActivity.serviceData[4] = 365;
            String[] title_alert = activity.getResources().
                    getStringArray(R.array.title_alert);
            String alert = activity.getText(R.string.new_service).toString();
            // Only the first line of the template is used.
            int endOfLinePos = alert.indexOf("\n");
            if (endOfLinePos > 0) {
                alert = alert.substring(0, endOfLinePos);
            }
            if (alert.contains("^1")) {
                // Converts back for display. Example: 2400 × 10 / 16 = 1500. This divides by 16
                // for any unit other than 0.
                alert = alert.replace("^1",
                        String.valueOf((MainActivity.serviceData[0] * 10)
                                / (MainActivity.distanceUnit == 0 ? 10 : 16)));
            }
            if (alert.contains("^2")) {
                alert = alert.replace("^2",
                        activity.getText((MainActivity.distanceUnit == 0 ? R.string.km :
                                R.string.miles)).toString());
            }
            activity.showAlert(title_alert[2], null, alert, 0,
                    9, 3, 56);
        } else {
            activity.saveService();
        }
    }
}

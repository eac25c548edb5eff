/*
 * When a service date is confirmed, stores its two-digit year, 1-based month, day and the whole
 * days from now in MainActivity.serviceData[1..4], then fills the new_service text's ^1, ^2 and ^3
 * placeholders and shows it in a dialog titled labels[2].
 */
package com.ixtario;

import android.content.DialogInterface;
import android.widget.DatePicker;

import java.util.Calendar;

class DatePickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final String[] labels;
    final DatePicker picker;

    DatePickListener(MainActivity paramMainActivity, DatePicker paramDatePicker, String[] paramArrayOfString) {
        this.activity = paramMainActivity;
        this.picker = paramDatePicker;
        this.labels = paramArrayOfString;
    }

    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
        MainActivity.serviceData[1] = (this.picker.getYear() % 100);
        // DatePicker months run 0 to 11, so month 0 is stored as 1.
        MainActivity.serviceData[2] = (1 + this.picker.getMonth());
        MainActivity.serviceData[3] = this.picker.getDayOfMonth();
        Calendar localCalendar1 = Calendar.getInstance();
        Calendar localCalendar2 = Calendar.getInstance();
        localCalendar1.add(Calendar.DATE, 0);
        // set changes only the date fields, so both calendars keep the current time of day and
        // their difference is close to whole days.
        localCalendar2.set(this.picker.getYear(), this.picker.getMonth(), this.picker.getDayOfMonth());
        int i = (int) (localCalendar1.getTimeInMillis() / 1000L);
        int j = (int) (localCalendar2.getTimeInMillis() / 1000L);
        // Integer division truncates toward zero: today gives 0 and a day picked ten days ahead
        // gives 10.
        MainActivity.serviceData[4] = ((j - i) / 86400);
        String str1 = activity.getText(R.string.new_service).toString();
        if (str1.contains("^1")) {
            // Scales serviceData[0] by 10/16 when distanceUnit is non-zero and keeps it otherwise;
            // for example 800 becomes 500.
            int k = MainActivity.serviceData[0] * 10 / (MainActivity.distanceUnit != 0 ? 16 : 10);
            str1 = str1.replace("^1", String.valueOf(k));
        }
        if (str1.contains("^2")) {
            str1 = str1.replace("^2", activity.getText(MainActivity.distanceUnit == 0 ? R.string.km : R.string.miles).toString());
        }
        if (str1.contains("^3")) {
            // The month and day are zero-padded to two digits, so month 3 appears as 03.
            str1 = str1.replace("^3", picker.getYear() + "/" + String.format("%02d", MainActivity.serviceData[2]) + "/" + String.format("%02d", MainActivity.serviceData[3]));
        }
        activity.showDialog(this.labels[2], null, str1, 0, 9, 3, 56);
    }
}

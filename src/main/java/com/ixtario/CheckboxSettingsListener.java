package com.ixtario;

import android.content.DialogInterface;
import android.widget.CheckBox;

class CheckboxSettingsListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final CheckBox[] checkBoxes;

    CheckboxSettingsListener(MainActivity activity, CheckBox[] checkBoxes) {
        this.activity = activity;
        this.checkBoxes = checkBoxes;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Compared against the old value, so this must run before primaryOption is overwritten.
        boolean changed = MainActivity.primaryOption != checkBoxes[0].isChecked();
        MainActivity.primaryOption = checkBoxes[0].isChecked();
        // Non-short-circuit | evaluates both; units refresh once if either box changed. Boxes 1
        // and 3 are not read.
        if (MainActivity.altUnits != checkBoxes[2].isChecked() | MainActivity.useFahrenheit != checkBoxes[4].isChecked()) {
            MainActivity.altUnits = checkBoxes[2].isChecked();
            MainActivity.useFahrenheit = checkBoxes[4].isChecked();
            activity.updateUnits();
            changed = true;
        }
        // The session is refreshed only when something changed and a session is active.
        if (changed & MainActivity.sessionActive) {
            MainActivity.primaryOptionOff = !MainActivity.primaryOption;
            activity.refreshSession();
            MainActivity.pendingAction = 1;
        }
    }
}

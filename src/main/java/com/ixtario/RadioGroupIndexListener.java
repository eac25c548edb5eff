/*
 * Stores the view id of the checked radio button, or -1 when the group is cleared, in the
 * activity's checkedIndex.
 */
package com.ixtario;

import android.widget.RadioGroup;

class RadioGroupIndexListener implements RadioGroup.OnCheckedChangeListener {
    final MainActivity activity;

    RadioGroupIndexListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.widget.RadioGroup.OnCheckedChangeListener
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        this.activity.checkedIndex = checkedId;
    }
}

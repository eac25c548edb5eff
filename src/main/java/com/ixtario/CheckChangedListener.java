/*
 * Forwards each checked change to MainActivity.onOptionChecked with the option index given at
 * construction, so one activity method can serve many buttons.
 */
package com.ixtario;

import android.widget.CompoundButton;

public class CheckChangedListener implements CompoundButton.OnCheckedChangeListener {
    final MainActivity activity;
    int optionIndex;

    public CheckChangedListener(MainActivity mainActivity, int i) {
        this.activity = mainActivity;
        this.optionIndex = i;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        this.activity.onOptionChecked(this.optionIndex, z);
    }
}

/*
 * Tracks the radio choice in the options dialog and enables its positive button, which is button
 * -1, only when the chosen option's mask differs from optionState. Equal bits give an XOR of 0 and
 * keep the button disabled.
 */
package com.ixtario;

import android.widget.RadioGroup;

class OptionRadioListener implements RadioGroup.OnCheckedChangeListener {
    final MainActivity activity;

    OptionRadioListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.widget.RadioGroup.OnCheckedChangeListener
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // checkedId is used directly as an index into optionMasks, so button ids must be valid
        // indices. A negative XOR result also leaves the button disabled.
        this.activity.selectedOption = checkedId;
        // Only allow confirming a choice that differs from the current state
        this.activity.optionDialog.getButton(-1).setEnabled((MainActivity.optionMasks[this.activity.selectedOption] ^ MainActivity.optionState) > 0);
    }
}

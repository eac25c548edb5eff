/*
 * Radio group listener that mirrors the checked button's view id into MainActivity.checkedRadioId,
 * where other code can read the current choice later.
 */
package com.ixtario;

import android.widget.RadioGroup;

class CheckedRadioIdListener implements RadioGroup.OnCheckedChangeListener {
    final MainActivity activity;

    CheckedRadioIdListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Stores only the checked view id; RadioGroup passes -1 when the check is cleared.
        activity.checkedRadioId = checkedId;
    }
}

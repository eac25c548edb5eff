/*
 * Click handler that clears awaitingConfirm, then confirms the stored request code through
 * confirmRequest(true, ...), and only afterwards may record the checkbox state.
 */
package com.ixtario;

import android.content.DialogInterface;
import android.widget.CheckBox;

class ConfirmWithCheckboxListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final int requestCode;
    final CheckBox checkBox;

    ConfirmWithCheckboxListener(MainActivity activity, int requestCode, CheckBox checkBox) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.awaitingConfirm = false;
        activity.confirmRequest(true, requestCode);
        // A value of 0 is View.VISIBLE. A hidden or gone checkbox leaves AppGlobals.rememberChoice
        // unchanged.
        if (checkBox.getVisibility() == 0) {
            AppGlobals.rememberChoice = checkBox.isChecked();
        }
    }
}

/*
 * Check-box click handler that sets AppSettings.pollInterval to savedPollInterval when the box is
 * checked, or to 3000 when it is not, and then disables the neutral button of the activity's
 * current dialog.
 */
package com.ixtario;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;

class ConfirmCheckClickListener implements View.OnClickListener {

    final MainActivity activity;

    final CheckBox checkbox;

    ConfirmCheckClickListener(MainActivity maina, CheckBox checkbox1) {
        super();
        activity = maina;
        checkbox = checkbox1;
    }

    @Override
    public void onClick(View view) {
        AppSettings.pollInterval = checkbox.isChecked() ? AppSettings.savedPollInterval : 3000;
        activity.dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(false);
    }
}

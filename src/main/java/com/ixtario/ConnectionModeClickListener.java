/*
 * On confirm, rebuilds MainActivity.inputMode from which of the two inputs are enabled, bit 4 for
 * the left and bit 8 for the right, then applies it; both enabled gives 12, neither gives 0.
 */
package com.ixtario;

import android.content.DialogInterface;
import android.widget.EditText;

class ConnectionModeClickListener
        implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final EditText leftInput;
    final EditText rightInput;

    ConnectionModeClickListener(MainActivity paramMainActivity, EditText paramEditText1, EditText paramEditText2) {
        this.activity = paramMainActivity;
        this.leftInput = paramEditText1;
        this.rightInput = paramEditText2;
    }

    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
        MainActivity.inputMode = (leftInput.isEnabled() ? 4 : 0) | (rightInput.isEnabled() ? 8 : 0);
        this.activity.applyInputMode();
    }
}

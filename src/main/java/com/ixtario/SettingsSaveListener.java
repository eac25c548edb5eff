/*
 * Copies the dialog's checkbox and two text fields into static MainActivity settings, derives the
 * dependent fields from the checkbox, and persists the remember flag on lower device levels.
 * Finally it sets settingsChanged, calls applySettings and redraws mainView.
 */
package com.ixtario;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

/**
 * Stores the dialog values and applies them.
 */
class SettingsSaveListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final CheckBox rememberBox;
    final EditText accountInput;
    final EditText suffixInput;

    SettingsSaveListener(MainActivity activity, CheckBox rememberBox, EditText accountInput, EditText suffixInput) {
        this.activity = activity;
        this.rememberBox = rememberBox;
        this.accountInput = accountInput;
        this.suffixInput = suffixInput;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the value 4 is used: checked gives 4 and unchecked gives 0. The bit test below
        // therefore mirrors the checkbox exactly.
        MainActivity.rememberFlags = (byte) (rememberBox.isChecked() ? 4 : 0);
        MainActivity.accountName = accountInput.getText().toString();
        MainActivity.rememberEnabled = (MainActivity.rememberFlags & 4) == 4;
        MainActivity.rememberMode = MainActivity.rememberEnabled ? 7 : 4;
        // When remember is off, savedCode becomes empty. CredentialsWatcher then accepts any code
        // that passes its other checks.
        MainActivity.savedCode = MainActivity.rememberEnabled ? suffixInput.getText().toString() : "";
        MainActivity.activeCode = MainActivity.savedCode;
        // AppSettings is written only when deviceLevel is below 80. At 80 or above, the choice
        // lives only in the static fields.
        if (MainActivity.deviceLevel < 80) {
            AppSettings.setRememberEnabled(MainActivity.rememberEnabled);
        }
        // The flag is set before applySettings runs. mainView is invalidated afterwards, so the
        // redraw uses the new values.
        MainActivity.settingsChanged = true;
        activity.applySettings();
        activity.mainView.invalidate();
    }
}

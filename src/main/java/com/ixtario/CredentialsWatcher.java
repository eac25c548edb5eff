/*
 * Text watcher that recomputes, after every edit, whether the active dialog's positive button and
 * the optional checkbox are enabled. Both always get the same state.
 */
package com.ixtario;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.CheckBox;
import android.widget.EditText;

/**
 * Enables OK only for a 17-character entry with a non-trivial 4-digit code that matches the saved one, if any.
 */
class CredentialsWatcher implements TextWatcher {
    final MainActivity activity;
    final EditText userInput;
    final EditText confirmInput;
    final CheckBox checkBox;

    CredentialsWatcher(MainActivity activity, EditText userInput, EditText confirmInput, CheckBox checkBox) {
        this.activity = activity;
        this.userInput = userInput;
        this.confirmInput = confirmInput;
        this.checkBox = checkBox;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String username = userInput.getText().toString();
        boolean enabled = false;
        // The check goes by length only: confirmInput must be exactly 17 characters and userInput
        // exactly 4, and the two values "0000" and "1234" are refused.
        if ((confirmInput.length() == 17 & username.length() == 4) && !(username.equals("0000") | username.equals("1234"))) {
            // An empty savedCode accepts any code that passes the checks above. Otherwise
            // userInput must equal savedCode, so a saved "4821" enables the button only for
            // "4821".
            boolean isAdmin = MainActivity.savedCode.equals("");
            boolean isAdminDisplay = MainActivity.savedCode.equals(username);
            enabled = true & (isAdmin | isAdminDisplay);
        }
        // -1 is DialogInterface.BUTTON_POSITIVE. It is disabled again as soon as any check fails.
        activity.activeDialog.getButton(-1).setEnabled(enabled);
        // The checkbox may be null when the dialog has none, and then only the button is updated.
        if (checkBox != null) {
            checkBox.setEnabled(enabled);
        }
    }
}

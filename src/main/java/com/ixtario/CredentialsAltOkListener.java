/*
 * Reads both text fields when clicked and passes them, with mode byte 1, to submitCredentials.
 * CredentialsOkListener differs only in passing 0.
 */
package com.ixtario;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * OK button: submits both fields with mode 1.
 */
class CredentialsAltOkListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final EditText userInput;
    final EditText passwordInput;

    CredentialsAltOkListener(MainActivity activity, EditText userInput, EditText passwordInput) {
        this.activity = activity;
        this.userInput = userInput;
        this.passwordInput = passwordInput;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The fields are read at click time, not when the listener is built, so any edits made
        // after the dialog opened are included.
        activity.submitCredentials(userInput.getText().toString(), passwordInput.getText().toString(), (byte) 1);
    }
}

/*
 * Reads both text fields when clicked and passes them, with mode byte 0, to submitCredentials.
 * CredentialsAltOkListener differs only in passing 1.
 */
package com.ixtario;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * OK button: submits both fields with mode 0.
 */
class CredentialsOkListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final EditText userInput;
    final EditText passwordInput;

    CredentialsOkListener(MainActivity activity, EditText userInput, EditText passwordInput) {
        this.activity = activity;
        this.userInput = userInput;
        this.passwordInput = passwordInput;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The fields are read at click time, not at construction, so the submitted values are
        // whatever the dialog shows when the button is pressed.
        activity.submitCredentials(userInput.getText().toString(), passwordInput.getText().toString(), (byte) 0);
    }
}

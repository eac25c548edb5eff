package com.ixtario;

import android.content.DialogInterface;
import android.widget.EditText;

class TextInputDialogListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final EditText inputField;

    TextInputDialogListener(MainActivity mainActivity, EditText editText) {
        this.activity = mainActivity;
        this.inputField = editText;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int which) {
        // Stored before onTextEntered runs, so the callback sees the new text. Empty input gives
        // "".
        MainActivity.enteredText = this.inputField.getText().toString();
        this.activity.onTextEntered();
    }
}

/*
 * Text watcher on a name field that re-checks the text after each edit. It enables or disables the
 * positive button of the activity's current dialog; the before-change and on-change hooks do
 * nothing.
 */
package com.ixtario;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

class InputValidationWatcher implements TextWatcher {

    final MainActivity activity;

    final EditText textbox;

    InputValidationWatcher(MainActivity maina, EditText edittext) {
        super();
        activity = maina;
        textbox = edittext;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        String s = textbox.getText().toString();
        // flag starts false, so text that fails a test disables the button; e.g. "Home" passes
        // only if entryList lacks ";Home\n", and "   " fails because nothing is left once spaces
        // are removed.
        boolean flag = false;
        // accept only non-blank names that are not in the list yet
        if (s.replace(" ", "").length() > 0 && !s.equals("") & !MainActivity.entryList.contains(";" + s + "\n"))
            flag = true;
        activity.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(flag);
    }

    @Override
    public void beforeTextChanged(CharSequence charsequence, int i, int j, int k) {
    }

    @Override
    public void onTextChanged(CharSequence charsequence, int i, int j, int k) {
    }
}

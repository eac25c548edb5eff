/*
 * Text watcher for the input dialog that, after each edit, sets the positive button's enabled
 * state and, in dialog mode 0, the neutral button's, based on the entered length with spaces
 * ignored.
 */
package com.ixtario;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

class SpaceStrippingTextWatcher implements TextWatcher {
    final MainActivity activity;
    final EditText input;
    final boolean enabled;
    final int dialogMode;

    SpaceStrippingTextWatcher(
            MainActivity mainActivity,
            EditText editText,
            boolean pingEnabled,
            int dialogType
    ) {
        activity = mainActivity;
        input = editText;
        enabled = pingEnabled;
        dialogMode = dialogType;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String stripped = s.toString();

        // Only a copy is stripped; the field's own text keeps its spaces and is never rewritten.
        while (stripped.contains(" ")) {
            stripped = stripped.replace(" ", "");
        }

        // The cursor is moved to the end after every edit, including edits made in the middle of
        // the text.
        input.setSelection(input.getText().length());
        // Button -1 is DialogInterface.BUTTON_POSITIVE and -3 is BUTTON_NEUTRAL; e.g. "ab cd"
        // strips to 4 characters and enables them when enabled is true.
        activity.inputDialog.getButton(-1).setEnabled(enabled && stripped.length() > 3);

        if (dialogMode == 0) {
            activity.inputDialog.getButton(-3).setEnabled(enabled && stripped.length() > 3);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }
}

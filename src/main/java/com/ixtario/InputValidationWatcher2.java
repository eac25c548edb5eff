/*
 * After each edit, the text goes through formatInput and is written back when it changes, and the
 * positive button's state is recomputed. Calling setText inside afterTextChanged fires this
 * watcher again on the new text. The repetition ends once formatInput returns its input unchanged.
 */
package com.ixtario;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Reformats the input and enables OK once both fields have the expected lengths.
 */
class InputValidationWatcher2 implements TextWatcher {
    final MainActivity activity;
    final EditText input;
    final EditText confirmInput;

    InputValidationWatcher2(MainActivity activity, EditText input, EditText confirmInput) {
        this.activity = activity;
        this.input = input;
        this.confirmInput = confirmInput;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        String formatted = activity.formatInput(s.toString());
        if (!formatted.equals(s.toString())) {
            // The caret position is saved before setText, because replacing the text moves the
            // selection.
            int selectionEnd = this.input.getSelectionEnd();
            this.input.setText(formatted);
            // The clamp keeps the caret within a shortened text. For example, a caret at 17 with
            // new text of length 15 lands at 15.
            this.input.setSelection(Math.min(this.input.getText().length(), selectionEnd));
        }
        // -1 is the positive button. It tracks both lengths on every edit, including the edits
        // made by the reformat above.
        activity.activeDialog.getButton(-1).setEnabled(this.input.length() == 17 & this.confirmInput.length() == 4);
    }

}

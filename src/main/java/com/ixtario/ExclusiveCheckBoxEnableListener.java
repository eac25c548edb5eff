/*
 * Gives two check boxes radio-like behaviour: clicking this box into the checked state locks it,
 * frees and clears the other box, and enables the text input.
 */
package com.ixtario;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

class ExclusiveCheckBoxEnableListener implements View.OnClickListener {
    final CheckBox checkBox;
    final CheckBox otherCheckBox;
    final EditText input;

    ExclusiveCheckBoxEnableListener(MainActivity mainActivity, CheckBox checkBox, CheckBox checkBox2, EditText editText) {
        this.checkBox = checkBox;
        this.otherCheckBox = checkBox2;
        this.input = editText;
    }

    @Override
    public void onClick(View view) {
        // A click that leaves the box unchecked changes nothing; making the checked box
        // unclickable means a second click cannot uncheck it.
        if (this.checkBox.isChecked()) {
            this.checkBox.setClickable(false);
            this.otherCheckBox.setClickable(true);
            this.otherCheckBox.setChecked(false);
            this.input.setEnabled(true);
        }
    }
}

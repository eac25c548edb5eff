/*
 * Ties the alternate-key checkbox to its text field and keeps the dialog's OK button in step with
 * both key fields.
 */
package com.ixtario;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

class AltKeyFieldToggleListener implements View.OnClickListener {
    final MainActivity activity;
    final EditText primaryField;
    final CheckBox checkBox;
    final EditText secondaryField;

    AltKeyFieldToggleListener(MainActivity activity, EditText editText, CheckBox checkBox, EditText editText2) {
        this.activity = activity;
        this.primaryField = editText;
        this.checkBox = checkBox;
        this.secondaryField = editText2;
    }

    @Override
    public void onClick(View v) {
        // The checkbox state decides whether the field can be edited, and the hint comes from
        // altKeyHint in upper case only while it is ticked.
        this.primaryField.setEnabled(this.checkBox.isChecked());
        if (this.checkBox.isChecked()) {
            this.primaryField.setHint(MainActivity.altKeyHint.toUpperCase());
        } else {
            this.primaryField.setHint("");
        }
        // every enabled field needs 8 characters and at least one field must be enabled
        boolean enable = (this.primaryField.length() == 8 | !this.primaryField.isEnabled())
                && (this.secondaryField.length() == 8 | !this.secondaryField.isEnabled())
                && (this.secondaryField.isEnabled() | this.primaryField.isEnabled());
        // Button -1 is DialogInterface.BUTTON_POSITIVE; for example, a primary field enabled with
        // 5 characters and the secondary field disabled gives false, so the button stays off.
        this.activity.alertDialog.getButton(-1).setEnabled(enable);
    }
}

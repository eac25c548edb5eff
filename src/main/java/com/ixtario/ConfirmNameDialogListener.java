/*
 * Click handler for the save-name dialog that can switch the next save to a password-protected
 * format. A ticked box sets save format 5 and stores the typed password, and a password longer
 * than six characters also sets passwordSet. It then saves the current map under the name from the
 * activity's nameInput.
 */
package com.ixtario;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

class ConfirmNameDialogListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final CheckBox checkBox;
    final EditText input;

    ConfirmNameDialogListener(MainActivity activity, CheckBox checkBox, EditText input) {
        this.activity = activity;
        this.checkBox = checkBox;
        this.input = input;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        // When the box is unticked, saveFormat, savePassword and passwordSet keep the values left
        // by earlier saves.
        if (this.checkBox.isChecked()) {
            MainActivity.saveFormat = 5;
            MainActivity.savePassword = this.input.getText().toString();
            // passwordSet is only raised to 1 here; a password of six characters or fewer leaves
            // it as it was.
            if (MainActivity.savePassword.length() > 6) {
                MainActivity.passwordSet = 1;
            }
        }
        this.activity.saveProtected(MainActivity.currentMap, this.activity.nameInput.getText().toString());
    }
}

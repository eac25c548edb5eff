/*
 * Dialog click handler that appends the typed text to the shared MainActivity.addedEntries string,
 * with MainActivity.entryPrefix before it and a newline after it.
 */
package com.ixtario;

import android.content.DialogInterface;
import android.widget.EditText;

class AddEntryDialogListener implements DialogInterface.OnClickListener {

    final EditText textbox;

    AddEntryDialogListener(MainActivity maina, EditText edittext) {
        super();
        textbox = edittext;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        String s = MainActivity.entryList;
        // Once addedEntries contains entryPrefix anywhere, later clicks leave it unchanged, so
        // only one entry can be added for a given prefix.
        if (!MainActivity.addedEntries.contains(MainActivity.entryPrefix))
            MainActivity.addedEntries = MainActivity.addedEntries.concat(MainActivity.entryPrefix).concat(textbox.getText().toString()).concat("\n");
    }
}

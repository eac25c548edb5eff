/*
 * Confirms a text entry dialog by copying the EditText contents into one of two MainActivity
 * string fields; the static infoSourceIndex decides which, so it must be set before OK is clicked.
 */
package com.ixtario;

import android.content.DialogInterface;
import android.widget.EditText;

class InfoOkListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final EditText input;

    InfoOkListener(MainActivity host, EditText editField) {
        activity = host;
        input = editField;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // infoSourceIndex 0 edits commandText; any other value edits description.
        if (MainActivity.infoSourceIndex == 0) {
            // Line feeds become CRLF. Text that already holds "\r\n" gains an extra "\r".
            activity.commandText = input.getText().toString().replaceAll("\n", "\r\n");
        } else {
            // Same conversion as the other branch: "a\nb" becomes "a\r\nb".
            activity.description = input.getText().toString().replaceAll("\n", "\r\n");
        }
    }
}

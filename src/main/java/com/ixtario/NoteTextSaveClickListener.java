package com.ixtario;

import android.content.DialogInterface;
import android.widget.EditText;

class NoteTextSaveClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final EditText input;

    NoteTextSaveClickListener(MainActivity host, EditText editField) {
        activity = host;
        input = editField;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // noteIndex 0 edits the header; any other value edits the footer.
        if (MainActivity.noteIndex == 0) {
            // Line feeds become CRLF. Text that already holds "\r\n" gains an extra "\r".
            activity.headerNote = input.getText().toString().replaceAll("\n", "\r\n");
        } else {
            activity.footerNote = input.getText().toString().replaceAll("\n", "\r\n");
        }
    }
}

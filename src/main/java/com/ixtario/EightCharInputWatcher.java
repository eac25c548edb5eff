/*
 * Text watcher for an eight-character code field that filters the typed text, stores it in
 * MainActivity.enteredCode and keeps the mode dialog's positive button enabled only when the entry
 * is complete.
 */
package com.ixtario;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

class EightCharInputWatcher implements TextWatcher {
   final MainActivity activity;
   final EditText input;
   final EditText confirmField;

   EightCharInputWatcher(MainActivity activity_dialog, EditText editText, EditText dialogTextEdit2) {
      activity = activity_dialog;
      input = editText;
      confirmField = dialogTextEdit2;
   }

   @Override
   public void onTextChanged(CharSequence s, int start, int before, int count) {
   }

   @Override
   public void afterTextChanged(Editable s) {
      final String value = activity.filterCode(s.toString());
      // The field is rewritten only when filtering changed the text; setText fires this watcher
      // again, but on that pass the text already equals its filtered form, so the recursion stops.
      if (!value.equals(s.toString())) {
         int index = input.getSelectionEnd();
         input.setText(value);
         Editable etText = input.getText();
         // The cursor is clamped because filtering may shorten the text, e.g. a cursor at 9 in
         // text cut to 8 lands at 8.
         int position = Math.min(etText.length(), index);
         input.setSelection(position);
      }
      MainActivity.enteredCode = input.getText().toString();
      // A disabled confirm field counts as satisfied, so then only this field's length of 8
      // matters.
      boolean enabled = ((confirmField.length() == 8) | !confirmField.isEnabled());
      activity.modeDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled && (input.length() == 8));
   }

   @Override
   public void beforeTextChanged(CharSequence s, int start, int count, int after) {
   }
}

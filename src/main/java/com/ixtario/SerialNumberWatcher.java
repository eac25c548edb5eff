/*
 * Filters an eight-character entry field and gates the dialog's positive button. After each edit
 * the text goes through filterInput and is stored in the static lastInput. The button is enabled
 * only when this field has 8 characters and the confirm field either has 8 or is disabled.
 */
package com.ixtario;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

class SerialNumberWatcher implements TextWatcher {
	final MainActivity activity;
	final EditText input;
	final EditText confirmInput;

	SerialNumberWatcher(MainActivity activity, EditText input, EditText confirmInput) {
		this.activity = activity;
		this.input = input;
		this.confirmInput = confirmInput;
	}

	@Override
	public void afterTextChanged(Editable s) {
		String filtered = activity.filterInput(s.toString());
		// setText fires this watcher again, so the text is rewritten only when filtering changed
		// it. The old cursor end is clamped to the new, possibly shorter length.
		if (!filtered.equals(s.toString())) {
			int end = this.input.getSelectionEnd();
			this.input.setText(filtered);
			this.input.setSelection(Math.min(this.input.getText().length(), end));
		}
		MainActivity.lastInput = this.input.getText().toString();
		boolean confirmedOk = confirmInput.length() == 8 | !confirmInput.isEnabled();
		activity.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(confirmedOk && this.input.length() == 8);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}

/*
 * Dialog button handler that runs MainActivity.resetAll; it does not check which button was
 * pressed.
 */
package com.ixtario;

import android.content.DialogInterface;

class ResetDialogListener implements DialogInterface.OnClickListener {
	final MainActivity activity;

	ResetDialogListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.resetAll();
	}
}

/*
 * Forwards a cancel of the dialog to MainActivity.cancelOperation; the dialog itself is not used.
 */
package com.ixtario;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnCancelListener {
	final MainActivity activity;

	CancelDialogListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.cancelOperation();
	}
}

/*
 * Dialog button handler that calls MainActivity.requestStop with false, whatever button or dialog
 * fired it.
 */
package com.ixtario;

import android.content.DialogInterface;

class DisableDialogListener implements DialogInterface.OnClickListener {
	final MainActivity activity;

	DisableDialogListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.requestStop(false);
	}
}

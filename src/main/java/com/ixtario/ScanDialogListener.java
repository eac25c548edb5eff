/*
 * Dialog button handler that starts a scan through MainActivity.startScan, ignoring its dialog and
 * button arguments.
 */
package com.ixtario;

import android.content.DialogInterface;

class ScanDialogListener implements DialogInterface.OnClickListener {
	final MainActivity activity;

	ScanDialogListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.startScan();
	}
}

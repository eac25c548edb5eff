/*
 * Dialog button handler that calls MainActivity.setConnected(false), whichever button or dialog
 * triggered it.
 */
package com.ixtario;

import android.content.DialogInterface;

class ProgressDismissListener implements DialogInterface.OnClickListener {
	final MainActivity activity;

	ProgressDismissListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.setConnected(false);
	}
}

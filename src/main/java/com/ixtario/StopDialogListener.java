package com.ixtario;

import android.content.DialogInterface;

class StopDialogListener implements DialogInterface.OnClickListener {
	final MainActivity activity;

	StopDialogListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The operation is cancelled first. finishRead(true) follows only when autoFinish is set.
		activity.cancelOperation();
		if (MainActivity.autoFinish) {
			activity.finishRead(true);
		}
	}
}

package com.ixtario;

import android.content.DialogInterface;

class NextClickListener implements DialogInterface.OnClickListener {
	final MainActivity activity;

	NextClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Next goes back to the test list, where the following test is picked and run.
		activity.showTestDialog();
	}
}

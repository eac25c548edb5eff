/*
 * Dialog button handler that calls the activity's resetState(false), whichever button is pressed.
 */
package com.ixtario;

import android.content.DialogInterface;

class TestEndListener implements DialogInterface.OnClickListener {
	final MainActivity activity;

	TestEndListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Ends the running test or wait and returns to the protocol's command set.
		activity.resetState(false);
	}
}

/*
 * Keeps the activity given at construction and, whichever button is pressed, calls its
 * notifyTpms(false); the button index is ignored.
 */
package com.ixtario;

import android.content.DialogInterface;

/**
 * Drops the pending TPMS step and returns to the protocol command, whichever button was pressed.
 */
class TpmsCancelListener implements DialogInterface.OnClickListener {
	final MainActivity activity;

	TpmsCancelListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.notifyTpms(false);
	}
}

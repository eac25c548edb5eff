/*
 * Button handler that moves the fault-code detail view one code forward.
 */
package com.ixtario;

import android.content.DialogInterface;

/**
 * Shows the fault code after the one captured at construction, whichever button was pressed.
 */
class DtcNextListener implements DialogInterface.OnClickListener {
	final MainActivity activity;
	final int position;

	DtcNextListener(MainActivity activity, int position) {
		this.activity = activity;
		this.position = position;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// position is fixed when the dialog is built, and keeping position + 1 in range is left to
		// showDtcDetail.
		activity.showDtcDetail(position + 1);
	}
}

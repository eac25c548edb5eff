package com.ixtario;

import android.content.DialogInterface;

/**
 * Selects the position captured at construction, whichever button was pressed, then updates the
 * view.
 */
class ResetPositionListener implements DialogInterface.OnClickListener {
	final MainActivity activity;
	final int position;

	ResetPositionListener(MainActivity activity, int position) {
		this.activity = activity;
		this.position = position;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.selectItem(position);
		activity.updateView();
	}
}

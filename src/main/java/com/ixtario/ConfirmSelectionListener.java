package com.ixtario;

import android.content.DialogInterface;

class ConfirmSelectionListener implements DialogInterface.OnClickListener {
	final MainActivity activity;

	ConfirmSelectionListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Stores the two checked states as 1 or 0 in SelectionFlags, then applies the selection.
		SelectionFlags.flags[0] = activity.checkedItems[0] ? 1 : 0;
		SelectionFlags.flags[1] = activity.checkedItems[1] ? 1 : 0;
		activity.applySelection();
	}
}

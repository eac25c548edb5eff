/*
 * On the save button, hands the ticked trims to TableData, records them as 1 or 0 in
 * TableData.trimFlags and redraws the map through the activity.
 */
package com.ixtario;

import android.content.DialogInterface;

class TrimSaveListener implements DialogInterface.OnClickListener {
	final MainActivity activity;
	/**
	 * The same array TrimChoiceListener writes the ticks into while the dialog is open.
	 */
	final boolean[] checkedItems;

	TrimSaveListener(MainActivity activity, boolean[] checkedItems) {
		this.activity = activity;
		this.checkedItems = checkedItems;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Applies the trims newly ticked, then stores the two checked states as 1 or 0 in the trim
		// flags the dialog was opened with; the shown table follows.
		TableData.applyTrims(checkedItems);
		TableData.trimFlags[0] = checkedItems[0] ? 1 : 0;
		TableData.trimFlags[1] = checkedItems[1] ? 1 : 0;
		activity.applyLoadedMap();
	}
}

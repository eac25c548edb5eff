/*
 * Dialog button handler that reads the typed name first, resets currentName to defaultName and
 * cancels the name dialog. It finishes the read unless connectionState is 10, then saves the typed
 * name under nameKey.
 */
package com.ixtario;

import android.content.DialogInterface;

class SendDeviceNameListener implements DialogInterface.OnClickListener {
	final MainActivity activity;

	SendDeviceNameListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		String nameValue = activity.nameInput.getText().toString();
		activity.currentName = MainActivity.defaultName;
		activity.nameDialog.cancel();
		if (MainActivity.connectionState != 10) {
			activity.finishRead(true);
		}
		activity.saveName(MainActivity.nameKey, nameValue);
	}
}

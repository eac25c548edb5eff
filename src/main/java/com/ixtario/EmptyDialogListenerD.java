package com.ixtario;

import android.content.DialogInterface;

/**
 * Takes no action on click, and the activity argument is not kept.
 */
class EmptyDialogListenerD implements DialogInterface.OnClickListener {
	EmptyDialogListenerD(MainActivity activity) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}

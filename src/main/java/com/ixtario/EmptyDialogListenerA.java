package com.ixtario;

import android.content.DialogInterface;

/**
 * Takes no action on click, and the activity argument is not kept.
 */
class EmptyDialogListenerA implements DialogInterface.OnClickListener {
	EmptyDialogListenerA(MainActivity activity) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}

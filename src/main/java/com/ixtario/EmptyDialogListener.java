/*
 * Gives a dialog button a listener whose click runs no code of its own.
 */
package com.ixtario;

import android.content.DialogInterface;

/**
 * Takes no action on click, and the activity argument is not kept.
 */
class EmptyDialogListener implements DialogInterface.OnClickListener {
	EmptyDialogListener(MainActivity activity) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}

/*
 * Steps back one page by decrementing the shared static MainActivity.pageIndex before passing the
 * new value to showPage.
 */
package com.ixtario;

import android.view.View;

class PreviousClickListener implements View.OnClickListener {
	final MainActivity activity;

	PreviousClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		int i = MainActivity.pageIndex - 1;
		MainActivity.pageIndex = i;
		activity.showPage(i);
	}
}

package com.ixtario;

import android.view.View;

class NextClickListener implements View.OnClickListener {
	final MainActivity activity;

	NextClickListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		MainActivity activity = this.activity;
		// pageIndex is static, so every instance shares it. showPage receives the incremented
		// value.
		int i = MainActivity.pageIndex + 1;
		MainActivity.pageIndex = i;
		activity.showPage(i);
	}
}

/*
 * Blinks the shared static MainActivity.blinkView by reposting itself on blinkHandler, visible for
 * 750 ms and then hidden for 250 ms, with the view's tag "1" or "0" holding the current phase.
 */
package com.ixtario;

import android.view.View;

class BlinkRunnable implements Runnable {
	final MainActivity activity;

	BlinkRunnable(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// A set skipBlink ends this chain once without reposting, and is cleared for the next
		// start.
		if (activity.skipBlink) {
			activity.skipBlink = false;
		} else if (activity.blinkEnabled && MainActivity.blinkView != null) {
			if (MainActivity.blinkView.getTag().equals("1")) {
				MainActivity.blinkView.setVisibility(View.INVISIBLE);
				MainActivity.blinkView.setTag("0");
				activity.blinkHandler.postDelayed(this, 250L);
			} else {
				MainActivity.blinkView.setVisibility(View.VISIBLE);
				MainActivity.blinkView.setTag("1");
				activity.blinkHandler.postDelayed(this, 750L);
			}
		}
	}
}

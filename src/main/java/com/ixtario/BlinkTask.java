/*
 * Flashes the tint of leftView or rightView, chosen by activeSide, every 500 ms while blinkCountA
 * or blinkCountB is still positive. Each run decrements both counters and flips blinkOn.
 */
package com.ixtario;

import android.content.res.ColorStateList;
import android.os.Build;
import android.view.View;

import androidx.core.content.ContextCompat;

class BlinkTask implements Runnable {
	final MainActivity activity;

	BlinkTask(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		boolean hasA = activity.blinkCountA-- > 0;
		boolean hasB = activity.blinkCountB-- > 0;
		// Once both counts are used up, no further run is posted and the view is left gray.
		int targetColor = R.color.color_Gray;
		if (hasA | hasB) {
			// With blinkOn true this run paints bright and the next paints gray, and so on.
			if (activity.blinkOn) {
				targetColor = R.color.color_Bright;
			}
			activity.blinkOn = !activity.blinkOn;
			activity.uiHandler.postDelayed(this, 500L);
		}
		View targetView = activity.activeSide == 1 ? activity.leftView : activity.rightView;
		// Background tint lists exist only from API 21, so older devices see no colour change.
		if (Build.VERSION.SDK_INT >= 21) {
			targetView.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(MainActivity.appContext, targetColor)));
		}
	}
}

/*
 * Follows the CO trim seek bar. Every progress change, whether from a finger or from code,
 * recomputes MainActivity.coValue from coTrimBase and redraws trimCoValueView, while the view's
 * tag records whether a drag is in progress. WcoSeekListener also writes coValue.
 */
package com.ixtario;

import android.annotation.SuppressLint;
import android.widget.SeekBar;

class TrimCoSeekListener implements SeekBar.OnSeekBarChangeListener {
	final MainActivity activity;

	TrimCoSeekListener(MainActivity activity) {
		this.activity = activity;
	}

	@SuppressLint("SetTextI18n")
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// The shown value is the window base plus progress; for example, base 32 and progress 16
		// shows 48.
		MainActivity.coValue = MainActivity.coTrimBase + progress;
		activity.trimCoValueView.setText(Integer.toString(MainActivity.coValue));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Tag "0" marks a drag in progress; the tag returns to "1" on release. The value is
		// applied by the OK button.
		activity.trimCoValueView.setTag("0");
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		activity.trimCoValueView.setTag("1");
	}
}

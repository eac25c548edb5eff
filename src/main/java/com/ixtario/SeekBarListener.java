package com.ixtario;

import android.annotation.SuppressLint;
import android.widget.SeekBar;

class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
	final MainActivity activity;

	SeekBarListener(MainActivity activity) {
		this.activity = activity;
	}

	@SuppressLint("SetTextI18n")
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// The shown value is sliderBase plus progress; for example, base 10 and progress 5 shows
		// 15.
		MainActivity.sliderValue = MainActivity.sliderBase + progress;
		MainActivity.sliderLabel.setText(Integer.toString(MainActivity.sliderValue));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Tag "0" marks a drag in progress. The value is applied only once, on release, and then
		// the tag returns to "1".
		MainActivity.sliderLabel.setTag("0");
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		activity.applyValue(MainActivity.sliderValue);
		MainActivity.sliderLabel.setTag("1");
	}
}

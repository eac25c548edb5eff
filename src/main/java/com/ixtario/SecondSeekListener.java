/*
 * Seek bar listener for parameter slot 1. Each progress change rebuilds paramValue[1] from the
 * shared paramMin and paramScale arrays, updates the label and disables the neutral button of the
 * dialog holding the bar.
 */
package com.ixtario;

import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Turns seek bar progress into paramValue[1] and shows it, optionally with one decimal.
 */
class SecondSeekListener implements SeekBar.OnSeekBarChangeListener {
    final TextView label;
    final boolean oneDecimal;
    final MainActivity activity;

    SecondSeekListener(MainActivity mainActivity, TextView textView, boolean oneDecimal) {
        this.activity = mainActivity;
        this.label = textView;
        this.oneDecimal = oneDecimal;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Offset 100, step 5 and progress 3 give 115, shown as "11.5" when oneDecimal is set.
        MainActivity.paramValue[1] = MainActivity.paramMin[1] + (MainActivity.paramScale[1] * progress);
        // The division is done in float, so the tenths digit survives. Without oneDecimal, %.0f
        // shows the stored value unchanged.
        this.label.setText(String.format(this.oneDecimal ? "%.1f" : "%.0f", Float.valueOf((float) MainActivity.paramValue[1] / (this.oneDecimal ? 10 : 1))));
        // Any change disables the neutral button (the devices button, id button3) of its dialog.
        seekBar.getRootView().findViewById(android.R.id.button3).setEnabled(false);
    }

    /**
     * Touch start and stop need no action; the value is taken on every progress change, whether
     * the user made it or not.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}

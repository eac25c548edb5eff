/*
 * Seek bar listener for parameter slot 2. Each change sets paramValue[2] from paramMin[2] and
 * paramScale[2], refreshes the label and disables the neutral button of the dialog holding the
 * bar.
 */
package com.ixtario;

import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Tracks the SeekBar for parameter slot 2 and writes the stepped value back into the shared
 * parameter arrays.
 */
class ThirdSeekListener implements SeekBar.OnSeekBarChangeListener {
   final TextView valueLabel;
    /**
     * Affects only the label; the stored value stays in whole parameter units either way.
     */
    final boolean decimal;
    final MainActivity activity;

    ThirdSeekListener(MainActivity mainActivity, TextView valueLabel, boolean decimal) {
        activity = mainActivity;
        this.valueLabel = valueLabel;
        this.decimal = decimal;
    }

    /**
     * Touch events need no work, since fromUser is never checked and every progress change,
     * including one from setProgress, updates the value.
     */
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * The shared static arrays need at least three entries, which loadOptions gives with its four
     * parameters.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Converts the bar position to a value, e.g. position 3, step 5, min 100 gives 115.
        MainActivity.paramValue[2] = (progress * MainActivity.paramScale[2]) + MainActivity.paramMin[2];
        // In decimal mode the stored value is shown divided by 10, e.g. 115 shows as "11.5".
        valueLabel.setText(String.format(decimal ? "%.1f" : "%.0f", Float.valueOf((float) MainActivity.paramValue[2] / (decimal ? 10 : 1))));
        // Button -3 is DialogInterface's neutral button, and any change disables it.
        seekBar.getRootView().findViewById(android.R.id.button3).setEnabled(false);
    }
}

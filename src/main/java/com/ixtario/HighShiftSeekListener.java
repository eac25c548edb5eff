/*
 * Keeps shiftTimes[2] in step with a seek bar and writes it, in tens, to a label on every progress
 * step, whether the user dragged or code set the progress; release sends nothing.
 */
package com.ixtario;

import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Maps progress to shift time 2 and shows it multiplied by ten.
 */
class HighShiftSeekListener implements SeekBar.OnSeekBarChangeListener {
    final TextView label;

    HighShiftSeekListener(MainActivity mainActivity, TextView textView) {
        this.label = textView;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Offset of 3: progress 0 stores 3 and shows "30". This field is packed into bits 10-14 of
        // the mask.
        MainActivity.shiftTimes[2] = progress + 3;
        // Progress 5 stores 8, shown as "80".
        this.label.setText(Integer.toString(MainActivity.shiftTimes[2] * 10));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}

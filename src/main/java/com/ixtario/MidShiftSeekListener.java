/*
 * Keeps shiftTimes[1] equal to progress plus 3 on every step and shows it in tens on the label. It
 * is the middle of three matching listeners, for indices 0, 1 and 2.
 */
package com.ixtario;

import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Maps progress to shift time 1 and shows it multiplied by ten.
 */
class MidShiftSeekListener implements SeekBar.OnSeekBarChangeListener {
    final TextView label;

    MidShiftSeekListener(MainActivity mainActivity, TextView textView) {
        this.label = textView;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Offset of 3: progress 0 stores 3 and shows "30". QuickShiftOkListener packs this
        // into 5 bits.
        MainActivity.shiftTimes[1] = progress + 3;
        // Progress 10 stores 13, shown as "130".
        this.label.setText(Integer.toString(MainActivity.shiftTimes[1] * 10));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}

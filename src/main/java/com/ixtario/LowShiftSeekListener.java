/*
 * Updates the shared MainActivity.shiftTimes[0] and its label on every progress step, whether from
 * the user or set in code. Release sends nothing, so the value takes effect only when other code
 * reads the array.
 */
package com.ixtario;

import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Mirrors seek bar progress into the low shift time shiftTimes[0] and shows it scaled by ten.
 */
class LowShiftSeekListener implements SeekBar.OnSeekBarChangeListener {

    final TextView label;

    LowShiftSeekListener(MainActivity mainActivity, TextView text) {
        label = text;
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Stored value is progress plus 3, so progress 0 stores 3 and displays "30".
        MainActivity.shiftTimes[0] = progress + 3;
        this.label.setText(Integer.toString(MainActivity.shiftTimes[0] * 10));
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}

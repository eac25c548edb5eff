/*
 * Seek bar listener for parameter slot 3 that works like the slot 0 listener but writes index 3:
 * progress maps linearly into MainActivity.paramValue[3] through the shared paramScale and
 * paramMin arrays, the label shows whole units or tenths, and the dialog's neutral button is
 * disabled.
 */
package com.ixtario;

import android.widget.SeekBar;
import android.widget.TextView;

class FourthSeekListener implements SeekBar.OnSeekBarChangeListener {
    final MainActivity activity;
    final TextView valueLabel;
    final boolean useDecimal;

    /**
     * The decimal flag is fixed at construction, so one listener always shows the same format.
     */
    FourthSeekListener(MainActivity mainActivity, TextView textView, boolean decimal) {
        this.activity = mainActivity;
        this.valueLabel = textView;
        this.useDecimal = decimal;
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Slot 3 is linear in progress: value = progress * step + offset. For example, step 5,
        // offset 100 and progress 4 give 120.
        MainActivity.paramValue[3] = (progress * MainActivity.paramScale[3]) + MainActivity.paramMin[3];
        // With useDecimal the value is in tenths, so 120 shows as "12.0" (default locale
        // separator); otherwise it shows as "120".
        this.valueLabel.setText(String.format(this.useDecimal ? "%.1f" : "%.0f", Float.valueOf((float) MainActivity.paramValue[3] / (this.useDecimal ? 10 : 1))));
        // -3 is the neutral button, and it is disabled on every move.
        seekBar.getRootView().findViewById(android.R.id.button3).setEnabled(false);
    }

    /**
     * Touch start and stop need no work; only progress changes update the value.
     */
    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override // android.widget.SeekBar.OnSeekBarChangeListener
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}

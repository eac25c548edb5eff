package com.ixtario;

import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Turns slider progress into sliderValues[1] and shows it, optionally with one decimal.
 */
class SliderValueListener implements SeekBar.OnSeekBarChangeListener {
    final TextView label;
    final boolean oneDecimal;
    final MainActivity activity;

    SliderValueListener(MainActivity mainActivity, TextView textView, boolean z) {
        this.activity = mainActivity;
        this.label = textView;
        this.oneDecimal = z;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean z) {
        // Offset 100, step 5 and progress 3 give 115, shown as "11.5" when oneDecimal is set.
        MainActivity.sliderValues[1] = MainActivity.sliderOffsets[1] + (MainActivity.sliderSteps[1] * i);
        this.label.setText(String.format(this.oneDecimal ? "%.1f" : "%.0f", Float.valueOf((float) MainActivity.sliderValues[1] / (this.oneDecimal ? 10 : 1))));
        // Any change disables the neutral button (-3) of the value dialog.
        this.activity.valueDialog.getButton(-3).setEnabled(false);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}

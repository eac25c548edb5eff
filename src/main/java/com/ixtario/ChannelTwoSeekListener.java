package com.ixtario;

import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Maps progress to channel setting 2 and shows it multiplied by ten.
 */
class ChannelTwoSeekListener implements SeekBar.OnSeekBarChangeListener {
    final TextView label;

    ChannelTwoSeekListener(MainActivity mainActivity, TextView textView) {
        this.label = textView;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean z) {
        // Offset of 3: progress 0 stores 3 and shows "30". This field is packed into bits 10-14 of
        // the mask.
        MainActivity.channelSettings[2] = i + 3;
        this.label.setText(Integer.toString(MainActivity.channelSettings[2] * 10));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}

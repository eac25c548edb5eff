package com.ixtario;

import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Maps progress to channel setting 1 and shows it multiplied by ten.
 */
class ChannelOneSeekListener implements SeekBar.OnSeekBarChangeListener {
    final TextView label;

    ChannelOneSeekListener(MainActivity mainActivity, TextView textView) {
        this.label = textView;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean z) {
        // Offset of 3: progress 0 stores 3 and shows "30". ApplyChannelMaskListener packs this
        // into 5 bits.
        MainActivity.channelSettings[1] = i + 3;
        this.label.setText(Integer.toString(MainActivity.channelSettings[1] * 10));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}

package com.ixtario;

import android.widget.SeekBar;
import android.widget.TextView;

class IntSeekBarListener implements android.widget.SeekBar.OnSeekBarChangeListener {

    final MainActivity activity;

    final TextView seekValue;

    IntSeekBarListener(MainActivity maina, TextView textview) {
        super();
        activity = maina;
        seekValue = textview;
    }

    @Override
    public void onProgressChanged(SeekBar seekbar, int i, boolean flag) {
        // Stores the raw progress without scaling, unlike ScaledSeekBarListener, and shows it as
        // an integer.
        MainActivity.seekValue = i;
        seekValue.setText((CharSequence) Integer.toString(MainActivity.seekValue));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekbar) {
        seekValue.setTag("0");
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekbar) {
        // Release reports id 1; the scaled bar uses 0.
        activity.onSeekFinished(1);
    }
}

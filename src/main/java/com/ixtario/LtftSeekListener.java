package com.ixtario;

import android.widget.SeekBar;
import android.widget.TextView;

class LtftSeekListener
        implements SeekBar.OnSeekBarChangeListener {
    final MainActivity activity;
    final int offset;
    final TextView label;

    LtftSeekListener(MainActivity paramMainActivity, int paramInt, TextView paramTextView) {
        this.activity = paramMainActivity;
        this.offset = paramInt;
        this.label = paramTextView;
    }

    public void onProgressChanged(SeekBar paramSeekBar, int paramInt,
                                  boolean paramBoolean) {
        // The stored value is progress plus offset, shown in tenths. Progress 35 with offset 10
        // gives 45, shown as "4.5".
        MainActivity.boostPressure = (paramInt + this.offset);
        this.label.setText(String.format("%.1f", Float.valueOf(MainActivity.boostPressure / 10.0F)));
    }

    public void onStartTrackingTouch(SeekBar paramSeekBar) {
        this.label.setTag("0");
    }

    /**
     * The setting is applied once on release, not on every drag step.
     */
    public void onStopTrackingTouch(SeekBar paramSeekBar) {
        EcuSession.setParameter(2, MainActivity.boostPressure);
    }
}

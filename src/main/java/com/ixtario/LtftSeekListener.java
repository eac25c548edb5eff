/*
 * Binds a seek bar to the static MainActivity.ltftValue, shown to one decimal while dragging, and
 * sends it through EcuSession.setParameter as parameter 2 once on release. The offset given at
 * construction moves the bar's 0 to any stored value.
 */
package com.ixtario;

import android.widget.SeekBar;
import android.widget.TextView;

class LtftSeekListener
        implements SeekBar.OnSeekBarChangeListener {
    final MainActivity activity;
    final int offset;
    final TextView label;

    LtftSeekListener(MainActivity mainActivity, int offset, TextView textView) {
        this.activity = mainActivity;
        this.offset = offset;
        this.label = textView;
    }

    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        // The stored value is progress plus offset, shown in tenths. Progress 35 with offset 10
        // gives 45, shown as "4.5".
        MainActivity.ltftValue = (progress + this.offset);
        // String.format uses the default locale, so the decimal separator may be a comma.
        this.label.setText(String.format("%.1f", Float.valueOf(MainActivity.ltftValue / 10.0F)));
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
        // The same "0" tag IacvSeekListener sets on its label at touch start.
        this.label.setTag("0");
    }

    /**
     * The setting is applied once on release, not on every drag step.
     */
    public void onStopTrackingTouch(SeekBar seekBar) {
        EcuSession.setParameter(2, MainActivity.ltftValue);
    }
}

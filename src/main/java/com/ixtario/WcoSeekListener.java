/*
 * Progress plus offset goes into MainActivity.coValue, which TrimCoSeekListener also writes. The
 * value is shown over scale to three decimals and sent as parameter 0 when the finger lifts. For
 * example, offset 20, progress 5 and scale 100 show 0.250.
 */
package com.ixtario;

import android.widget.SeekBar;
import android.widget.TextView;

class WcoSeekListener implements SeekBar.OnSeekBarChangeListener {
    final int offset;
    final TextView valueView;
    final float scale;

    WcoSeekListener(MainActivity activity, int offset, TextView valueView, float scale) {
        this.offset = offset;
        this.valueView = valueView;
        this.scale = scale;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        MainActivity.coValue = progress + this.offset;
        this.valueView.setText(String.format("%.3f", Float.valueOf(MainActivity.coValue / this.scale)));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        this.valueView.setTag("0");
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        EcuSession.setParameter(0, MainActivity.coValue);
    }
}

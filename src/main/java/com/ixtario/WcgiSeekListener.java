/*
 * Maps seek progress to MainActivity.wcgiValue by adding offset, shows that value divided by scale
 * to three decimals, and sends it to the ECU as parameter 4 when the finger lifts. For example,
 * offset 100, progress 28 and scale 128 show 1.000.
 */
package com.ixtario;

import android.widget.SeekBar;
import android.widget.TextView;

class WcgiSeekListener implements SeekBar.OnSeekBarChangeListener {
    final int offset;
    final TextView valueView;
    final float scale;

    WcgiSeekListener(MainActivity activity, int offset, TextView valueView, float scale) {
        this.offset = offset;
        this.valueView = valueView;
        this.scale = scale;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        MainActivity.wcgiValue = progress + this.offset;
        this.valueView.setText(String.format("%.3f", Float.valueOf(MainActivity.wcgiValue / this.scale)));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        this.valueView.setTag("0");
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        EcuSession.setParameter(4, MainActivity.wcgiValue);
    }
}

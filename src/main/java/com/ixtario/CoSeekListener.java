/*
 * Seek bar listener for the CO setting: while dragging it turns the bar position into a value in
 * tenths and shows it, and on release it sends that value to the ECU.
 */
package com.ixtario;

import android.widget.SeekBar;
import android.widget.TextView;

class CoSeekListener implements android.widget.SeekBar.OnSeekBarChangeListener {

    final MainActivity activity;

    final int offset;

    final float scale;

    final TextView label;

    @Override
    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromTouch) {
       // the value is kept in tenths and shown with one decimal
       MainActivity.coValue = (int) (scale * progress) + offset;
       label.setText(String.format("%.1f", MainActivity.coValue / 10.0F));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekbar) {
        // The label's tag is set to "0" whenever a drag starts.
        label.setTag("0");
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekbar) {
        // Release writes the CO value, parameter 0 as on Walbro units.
        EcuSession.setParameter(0, MainActivity.coValue);
    }

    CoSeekListener(MainActivity mainActivity, float scale, int offset, TextView textView) {
        super();
        activity = mainActivity;
        this.scale = scale;
        this.offset = offset;
        label = textView;
    }
}

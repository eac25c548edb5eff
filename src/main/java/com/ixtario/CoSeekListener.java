package com.ixtario;

import android.widget.SeekBar;
import android.widget.TextView;

class CoSeekListener implements android.widget.SeekBar.OnSeekBarChangeListener {

    final MainActivity activity;

    final int offset;

    final float scale;

    final TextView barvalue;

    @Override
    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromTouch) {
       // the value is kept in tenths and shown with one decimal
       MainActivity.coolantTemp = (int) (scale * progress) + offset;
       barvalue.setText(String.format("%.1f", MainActivity.coolantTemp / 10.0F));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekbar) {
        // The label's tag is set to "0" whenever a drag starts.
        barvalue.setTag("0");
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekbar) {
        // Release writes the CO value, parameter 0 as on Walbro units.
        EcuSession.setParameter(0, MainActivity.coolantTemp);
    }

    CoSeekListener(MainActivity maina, float f, int i, TextView textview) {
        super();
        activity = maina;
        scale = f;
        offset = i;
        barvalue = textview;
    }
}

/*
 * Mirrors a seek bar into the static MainActivity.iacvValue and shows each step on a label. The
 * value goes out through EcuSession.setParameter only once, when the finger lifts, so a drag sends
 * one write rather than one per step.
 */
package com.ixtario;

import android.widget.SeekBar;
import android.widget.TextView;

class IacvSeekListener implements android.widget.SeekBar.OnSeekBarChangeListener {

    final MainActivity activity;

    final TextView seekValue;

    IacvSeekListener(MainActivity mainActivity, TextView textView) {
        super();
        activity = mainActivity;
        seekValue = textView;
    }

    @Override
    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
        // Stores the raw progress without scaling, unlike CoSeekListener, and shows it as
        // an integer.
        MainActivity.iacvValue = progress;
        seekValue.setText(Integer.toString(MainActivity.iacvValue));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekbar) {
        // Each drag begins by setting the label's tag to "0", the same tag LtftSeekListener sets
        // on its label at touch start.
        seekValue.setTag("0");
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekbar) {
        // Release writes the IACV value as parameter 1; the CO bar uses 0.
        EcuSession.setParameter(1, MainActivity.iacvValue);
    }
}

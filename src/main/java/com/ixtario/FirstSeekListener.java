/*
 * Seek bar listener for parameter slot 0: each progress change recomputes
 * MainActivity.paramValue[0] from the shared static paramScale and paramMin arrays, refreshes the
 * label and disables the dialog's neutral button.
 */
package com.ixtario;

import android.widget.SeekBar;
import android.widget.TextView;

class FirstSeekListener implements SeekBar.OnSeekBarChangeListener {
    final MainActivity activity;
    final TextView label;
    final boolean fractional;

    FirstSeekListener(MainActivity activity, TextView label, boolean fractional) {
        this.activity = activity;
        this.label = label;
        this.fractional = fractional;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Linear mapping: progress 12, step 5, offset 20 gives 80, shown as 8.0 when fractional.
        MainActivity.paramValue[0] = (progress * MainActivity.paramScale[0]) + MainActivity.paramMin[0];
        // Fractional values are held in tenths, so 80 shows as "8.0"; String.format uses the
        // default locale, which may print a comma instead.
        label.setText(String.format(fractional ? "%.1f" : "%.0f",
                Float.valueOf((float) MainActivity.paramValue[0] / (fractional ? 10 : 1))));
        // Any change disables the neutral button (the devices button, id button3) of its dialog.
        seekBar.getRootView().findViewById(android.R.id.button3).setEnabled(false);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}

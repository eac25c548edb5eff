/*
 * Change listener that shows the slider value rounded down to a multiple of sliderSteps[0] and
 * disables the active dialog's neutral button on every change.
 */
package com.ixtario;

import android.widget.TextView;

import com.google.android.material.slider.BaseOnChangeListener;
import com.google.android.material.slider.Slider;

/**
 * Shows the slider value rounded down to the configured step.
 */
class SingleSliderListener implements BaseOnChangeListener<Slider> {
    final MainActivity activity;
    final Slider slider;
    final TextView valueLabel;

    SingleSliderListener(MainActivity activity, Slider slider, TextView valueLabel) {
        this.activity = activity;
        this.slider = slider;
        this.valueLabel = valueLabel;
    }

    @Override
    public void onValueChange(Slider source, float value, boolean fromUser) {
        float raw = slider.getValue();
        int numStep = MainActivity.sliderSteps[0];
        // The int cast truncates toward zero. For example, raw 47 with step 10 gives 40, and raw
        // -47 gives -40.
        float rounded = (float) ((int) (raw / numStep)) * numStep;
        valueLabel.setText(String.format("%.0f", rounded));
        // -3 is DialogInterface.BUTTON_NEUTRAL.
        activity.activeDialog.getButton(-3).setEnabled(false);
    }
}

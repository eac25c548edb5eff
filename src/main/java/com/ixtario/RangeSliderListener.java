/*
 * Change listener that rewrites the label on every value change of a RangeSlider and disables the
 * active dialog's neutral button each time. It ignores the value and fromUser arguments and reads
 * the values from the slider instead.
 */
package com.ixtario;

import android.widget.TextView;

import com.google.android.material.slider.BaseOnChangeListener;
import com.google.android.material.slider.RangeSlider;

import java.util.List;

/**
 * Shows the selected temperature range, converted to Fahrenheit when enabled.
 */
class RangeSliderListener implements BaseOnChangeListener<RangeSlider> {
    final MainActivity activity;
    final TextView label;

    RangeSliderListener(MainActivity activity, TextView label) {
        this.activity = activity;
        this.label = label;
    }

    @Override
    public void onValueChange(RangeSlider slider, float value, boolean fromUser) {
        List<Float> values = slider.getValues();
        // The first and last values are each rounded to a whole number before any conversion. With
        // a single thumb, both are the same value.
        float minVal = Math.round(((Float) values.get(0)).floatValue());
        float maxVal = Math.round(((Float) values.get(values.size() - 1)).floatValue());
        boolean fahr = MainActivity.useFahrenheit;
        // Fahrenheit is C × 1.8 + 32, rounded again. For example, 20 becomes 68, and 37 becomes
        // 98.6, which rounds to 99.
        int minDisplay = Math.round(minVal * (fahr ? 1.8f : 1.0f) + (fahr ? 32 : 0));
        int maxDisplay = Math.round(maxVal * (fahr ? 1.8f : 1.0f) + (fahr ? 32 : 0));
        // Two or more thumbs show "min…max", for example "68…99". A single thumb shows only its
        // value.
        label.setText(String.format("%d", minDisplay) + (values.size() > 1 ? "\u2026" + String.format("%d", maxDisplay) : ""));
        // -3 is DialogInterface.BUTTON_NEUTRAL, and it is disabled on every change.
        activity.activeDialog.getButton(-3).setEnabled(false);
    }
}

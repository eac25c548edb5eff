/*
 * Formats the rounded upper thumb of a RangeSlider into a label on every change, and disables the
 * neutral button of the activity's rangeDialog. onValueChange only forwards to updateLabel, which
 * can also be called directly to fill the label before the first change.
 */
package com.ixtario;

import android.widget.TextView;

import com.google.android.material.slider.BaseOnChangeListener;
import com.google.android.material.slider.RangeSlider;

import java.util.List;

/**
 * Shows the upper thumb of a range slider as the label and disables the dialog's neutral button.
 */
class RangeSliderLabelListener implements BaseOnChangeListener<RangeSlider> {

    final MainActivity activity;
    final TextView valueLabel;
    /**
     * When true, slider values are tenths and the label shows one decimal place.
     */
    final boolean decimal;

    RangeSliderLabelListener(MainActivity activity, TextView valueLabel, boolean decimal) {
        this.activity = activity;
        this.valueLabel = valueLabel;
        this.decimal = decimal;
    }

    @Override
    public void onValueChange(RangeSlider slider, float f, boolean z) {
        updateLabel(slider, f, z);
    }

    public void updateLabel(RangeSlider slider, float f, boolean z) {
        List<Float> values = slider.getValues();

        float minValue = values.get(0);
        // The last entry of getValues is the upper thumb; with a single thumb it is the same entry
        // as the first.
        float maxValue = (values.get(values.size() - 1));
        minValue = Math.round(minValue);
        // The value is rounded to a whole slider unit before the decimal division, so a thumb at
        // 56.6 shows "5.7" in decimal mode.
        maxValue=Math.round(maxValue);
        // In decimal mode the rounded value is divided by ten, so 57 shows "5.7". Otherwise it
        // shows "57".
        valueLabel.setText(String.format(decimal ? "%.1f":"%.0f",(maxValue / (decimal ? 10:1))));
        // Button -3 is the neutral button; every slider change disables it again.
        this.activity.rangeDialog.getButton(-3).setEnabled(false);
    }
}

/*
 * Keeps a text label in step with a Slider, showing its value snapped down to the step
 * sliderSteps[3], with zero or one decimal place.
 */
package com.ixtario;

import android.widget.TextView;

import com.google.android.material.slider.BaseOnChangeListener;
import com.google.android.material.slider.Slider;

class SliderLabelListener implements BaseOnChangeListener<Slider> {
   final TextView valueLabel;
    final boolean decimal;

    SliderLabelListener(MainActivity mainActivity, TextView valueLabel, boolean decimal) {
        this.valueLabel = valueLabel;
        this.decimal = decimal;
    }

    @Override
    public void onValueChange(Slider slider, float f, boolean z) {
        updateLabel(slider, f, z);
    }

    public void updateLabel(Slider slider, float f, boolean z) {
        // Reads slider.getValue() rather than f. With step 5 and value 37, 37/5 truncates to 7,
        // giving 35, shown as "35", or as "3.5" when decimal divides by 10.
        int value = (int) (slider.getValue() / MainActivity.sliderSteps[3]);
        valueLabel.setText(String.format(decimal ? "%.1f" : "%.0f", Float.valueOf((float) value * MainActivity.sliderSteps[3] / (decimal ? 10 : 1))));
    }


}

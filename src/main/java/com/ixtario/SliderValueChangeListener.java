/*
 * When a Slider is released, stores its value in MainActivity.sliderValues at the slot named by
 * its tag. Tag 0 snaps down to sliderSteps[0], and for tag 2 with a span over 1000, it narrows the
 * slider to a window about 500 wide near the value.
 */
package com.ixtario;

import com.google.android.material.slider.Slider;

class SliderValueChangeListener implements Slider.OnSliderTouchListener {
    SliderValueChangeListener(MainActivity mainActivity) {
    }

    @Override
    public void onStartTrackingTouch(Slider slider) {
        onSliderTouchStart(slider);
    }

    @Override
    public void onStopTrackingTouch(Slider slider) {
        applySliderValue(slider);
    }

    public void applySliderValue(Slider slider) {
        int intValue = slider.getTag() != null ? ((Integer) slider.getTag()).intValue() : -1;
        float value = slider.getValue();
        if (intValue == 0) {
            value = (int) (value / MainActivity.sliderSteps[0]) * MainActivity.sliderSteps[0];
        } else if (intValue == 2 && MainActivity.sliderMaxes[2] - MainActivity.sliderMins[2] > 1000) {
            int i2 = MainActivity.sliderMaxes[2];
            // For value 1000, 1150/250 truncates to 4, and 4*250-250 gives 750, so the window is
            // 750 to 1250, clamped to sliderMins[2] and sliderMaxes[2].
            int max = Math.max(MainActivity.sliderMins[2], (((int) ((value + 150.0f) / 250.0f)) * 250) - 250);
            i2 = Math.min(MainActivity.sliderMaxes[2], max + 500);
            slider.setValueFrom(max);
            slider.setValueTo(i2);
        }
        if (intValue >= 0) {
            // Above 1000 the value is rounded, below it is truncated: 999.7 stores 999, but 1000.6
            // stores 1001.
            if (value > 1000.0f) {
                MainActivity.sliderValues[intValue] = Math.round(value);
            } else {
                MainActivity.sliderValues[intValue] = (int) value;
            }
        }
    }

    public void onSliderTouchStart(Slider slider) {
    }
}

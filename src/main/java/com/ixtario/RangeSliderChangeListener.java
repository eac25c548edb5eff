/*
 * When a RangeSlider is released, rounds its thumbs and stores the upper value in
 * MainActivity.sliderValues at the slot named by the slider's tag. For tag 1 it also keeps the
 * thumbs at least 1 apart, and when featureFlags bit 8 is set it stores the lower value as the
 * active range minimum.
 */
package com.ixtario;

import com.google.android.material.slider.RangeSlider;

import java.util.List;

class RangeSliderChangeListener implements RangeSlider.OnSliderTouchListener {
   RangeSliderChangeListener(MainActivity mainActivity) {
    }

    @Override
    public void onStartTrackingTouch(RangeSlider slider) {
        onRangeTouchStart(slider);
    }

    @Override
    public void onStopTrackingTouch(RangeSlider slider) {
        applyRangeValues(slider);
    }


    public void applyRangeValues(RangeSlider slider) {
        // An untagged slider gets -1, which skips all storing.
        int intValue = slider.getTag() != null ? ((Integer) slider.getTag()).intValue() : -1;
        List values = slider.getValues();
        // With a single thumb, the first and last values are the same, so min equals max.
        float min = Math.round(((Float) values.get(0)).floatValue());
        float max = Math.round(((Float) values.get(values.size() - 1)).floatValue());
        if (intValue == 1 && values.size() > 1) {
            float valueFrom = slider.getValueFrom();
            // Thumbs at 20 and 20 with valueFrom 0 become 19 and 20; at 0 and 0 they become 0 and
            // 1.
            if (max - min < 1) {
                min = max - 1;
                if (min < valueFrom) {
                    min = valueFrom;
                    max = valueFrom + 1;
                }
                slider.setValues(Float.valueOf(min), Float.valueOf(max));
            }
        }
        if (intValue >= 0) {
            MainActivity.sliderValues[intValue] = (int) max;
            // The non-short-circuit & evaluates both sides, but the result matches &&.
            if ((intValue == 1) & ((MainActivity.featureFlags & 8) == 8)) {
                if (AppSettings.altRange) {
                    AppSettings.altRangeMin = (int) min;
                } else {
                    AppSettings.rangeMin = (int) min;
                }
            }
        }
    }

    /**
     * Intentionally empty; touch start needs no action.
     */
    public void onRangeTouchStart(RangeSlider rangeSlider) {
    }
}

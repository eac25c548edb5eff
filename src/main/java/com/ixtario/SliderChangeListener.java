/*
 * Keeps a label showing the slider's value, divided by 10 with one decimal when oneDecimal is set,
 * and disables one of the value dialog's buttons on every change.
 */
package com.ixtario;

import android.widget.TextView;

import com.google.android.material.slider.BaseOnChangeListener;
import com.google.android.material.slider.Slider;

class SliderChangeListener implements BaseOnChangeListener {
    final Slider slider;
    final TextView label;
    final boolean oneDecimal;
    final MainActivity activity;

    SliderChangeListener(MainActivity mainActivity, Slider slider, TextView textView, boolean z) {
        this.activity = mainActivity;
        this.slider = slider;
        this.label = textView;
        this.oneDecimal = z;
    }

    @Override
    public void onValueChange(Object obj, float f, boolean z) {
        updateLabel((Slider) obj, f, z);
    }

    public void updateLabel(Slider slider, float f, boolean z) {
        // The value comes from the stored slider, not the one passed in; example: 125 displays as
        // 12.5 with oneDecimal and as 125 without, using the default locale's format.
        float value = this.slider.getValue();
        this.label.setText(String.format(this.oneDecimal ? "%.1f" : "%.0f", Float.valueOf(value / (this.oneDecimal ? 10 : 1))));
        // Button index -3 is DialogInterface.BUTTON_NEUTRAL.
        this.activity.valueDialog.getButton(-3).setEnabled(false);
    }
}

/*
 * Keeps two number pickers in step and writes the combined value to result[0] and the text view.
 * The first picker gives thousands and the second gives hundreds. When the first picker is at 0,
 * the second picker's five positions are offset to mean 500 to 900. When it is at its maximum, the
 * second picker is pinned to 0. Otherwise the second picker ranges over 0 to 9.
 */
package com.ixtario;

import android.widget.NumberPicker;
import android.widget.TextView;

class PickerValueChangeListener implements NumberPicker.OnValueChangeListener {
    final NumberPicker firstPicker;
    final NumberPicker secondPicker;
    final String[] firstValues;
    final String[] secondValues;
    final int[] result;
    final TextView display;

    PickerValueChangeListener(MainActivity ctx, NumberPicker picker1, NumberPicker picker2, String[] values1, String[] values2, int[] output, TextView textView) {
        firstPicker = picker1;
        secondPicker = picker2;
        firstValues = values1;
        secondValues = values2;
        result = output;
        display = textView;
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        int v = firstPicker.getValue();
        if (v == firstPicker.getMaxValue()) {
            secondPicker.setValue(0);
            secondPicker.setMaxValue(0);
        } else if (v == 0) {
            secondPicker.setValue(0);
            secondPicker.setMaxValue(4);
            secondPicker.setDisplayedValues(firstValues);
        } else {
            // oldVal belongs to whichever picker fired. When it was 0, the second picker restarts
            // at 0.
            if (oldVal == 0) {
                secondPicker.setValue(0);
            }
            secondPicker.setDisplayedValues(secondValues);
            secondPicker.setMaxValue(9);
        }
        firstPicker.setWrapSelectorWheel(false);
        secondPicker.setWrapSelectorWheel(false);
        int j = secondPicker.getValue();
        if (secondPicker.getMaxValue() == 4) {
            j += 5;
        }
        // Example: first at 0 and second at 2 gives j = 7 and a result of 700. First at 3 and
        // second at 4 gives 3400.
        result[0] = (v * 1000) + (j * 100);
        display.setText(String.valueOf(result[0]));
    }
}

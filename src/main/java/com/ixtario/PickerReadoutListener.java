/*
 * Combines two NumberPickers into one value counted in hundreds and writes it to result[0] and to
 * a label. It runs on a change of either picker it is attached to, ignores which picker changed
 * and its old and new values, and reads both pickers again each time.
 */
package com.ixtario;

import android.widget.NumberPicker;
import android.widget.TextView;

class PickerReadoutListener implements NumberPicker.OnValueChangeListener {


    final NumberPicker firstPicker, secondPicker;

    /**
     * The caller's array; result[0] is overwritten on every change, so the caller reads the latest
     * value there.
     */
    final int result[];
    final TextView display;

    PickerReadoutListener(MainActivity mainActivity, NumberPicker picker1, NumberPicker picker2, int output[],
             TextView textView)
    {
        super();
        firstPicker = picker1;
        secondPicker = picker2;
        result = output;
        display = textView;
    }

    @Override
    public void onValueChange(NumberPicker picker, int i, int j)
    {
      int thousands = firstPicker.getValue();
      // a second picker limited to 0..4 stands for the upper half of the hundreds
      int hundreds = secondPicker.getValue() + (secondPicker.getMaxValue() == 4 ?  5 : 0);
      // Thousands come from the first picker, hundreds from the second; e.g. 3 and 2 give 3200, or
      // 3700 when the second picker's maximum is 4.
      result[0] = (1000 * thousands) + (100 * hundreds);
      display.setText(String.valueOf(result[0]));
    }
}

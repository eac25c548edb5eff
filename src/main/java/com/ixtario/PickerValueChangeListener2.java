package com.ixtario;

import android.widget.NumberPicker;
import android.widget.TextView;

class PickerValueChangeListener2 implements NumberPicker.OnValueChangeListener {


    final NumberPicker np0, np1;

    final int valueholder[];
    final TextView valuesLabel;

    PickerValueChangeListener2(MainActivity maina, NumberPicker npa1, NumberPicker npa2, int ai[],
             TextView textview)
    {
        super();
        np0 = npa1;
        np1 = npa2;
        valueholder = ai;
        valuesLabel = textview;
    }

    @Override
    public void onValueChange(NumberPicker numberpicker, int i, int j)
    {
      int k = np0.getValue();
      // a second picker limited to 0..4 stands for the upper half of the hundreds
      int l = np1.getValue() + (np1.getMaxValue() == 4 ?  5 : 0);
      // Thousands come from the first picker, hundreds from the second; e.g. 3 and 2 give 3200, or
      // 3700 when the second picker's maximum is 4.
      valueholder[0] = (1000 * k) + (100 * l);
      valuesLabel.setText(String.valueOf(valueholder[0]));
    }
}

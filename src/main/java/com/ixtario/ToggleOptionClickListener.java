/*
 * Click handler for a pair of check boxes that act as radio buttons and record the choice in
 * MainActivity.selectedOption. When the choice changes, it chooses one of four maximum values,
 * which depends on dualMode and the chosen box. The top picker's maximum and current value both
 * get that value, and the bottom picker is collapsed to 0. The value times 1000 is stored in
 * valueHolder[0] and shown in the label.
 */
package com.ixtario;

import android.view.View;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.TextView;

class ToggleOptionClickListener implements View.OnClickListener {

    final boolean dualMode;

    final CheckBox clickedOption, checkBoxes[];
    final NumberPicker topPicker, bottomPicker;
    final TextView topLabel;
    final int valueHolder[], pickerMaxValues[];

    ToggleOptionClickListener(MainActivity mainActivity, CheckBox option, CheckBox options[], boolean dual, int[] maxValues, NumberPicker firstPicker, NumberPicker secondPicker, int[] holder, TextView label)
    {
      super();
      clickedOption = option;
      checkBoxes = options;
      dualMode = dual;
      pickerMaxValues = maxValues;
      topPicker = firstPicker;
      bottomPicker = secondPicker;
      valueHolder = holder;
      topLabel = label;
    }

    @Override
    public void onClick(View view)
    {
      // Each box's view id must be its index in checkBoxes, so id ^ 1 picks its partner (0 and 1).
      // A CheckBox toggles itself before onClick runs, so a click on the checked box is undone
      // when the other box is off.
      int previousOption = MainActivity.selectedOption;

      // the two check boxes act as a pair of radio buttons
      if (!checkBoxes[(clickedOption.getId() ^ 0x1)].isChecked())
        checkBoxes[clickedOption.getId()].setChecked(true);
      else {
        checkBoxes[(clickedOption.getId() ^ 0x1)].setChecked(false);
      }
      // Box 0 checked means option 0; otherwise option 1.
      MainActivity.selectedOption = (checkBoxes[0].isChecked() ? 0 : 1);
      if (MainActivity.selectedOption != previousOption) {
        // Example: dualMode false and option 1 gives index 1 + 2 = 3; dualMode true and option 0
        // gives index 0.
        int index = (dualMode ? 0 : 1) + (MainActivity.selectedOption == 1 ?  2 : 0);
        int max = pickerMaxValues[index];
        topPicker.setMaxValue(max);
        topPicker.setValue(max);
        // The bottom picker is left with 0 as its only value.
        bottomPicker.setMinValue(0);
        bottomPicker.setValue(0);
        bottomPicker.setMaxValue(0);
        // The stored and displayed value is the picker maximum times 1000, so a maximum of 20
        // becomes 20000.
        max *= 1000;
        valueHolder[0] = max;
        topLabel.setText(String.valueOf(max));
      }
    }
}

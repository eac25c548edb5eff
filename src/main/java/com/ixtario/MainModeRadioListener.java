/*
 * Records the checked mode and reconfigures the mode dialog's positive and neutral buttons from
 * that mode's flags and mask and the device version.
 */
package com.ixtario;

import android.content.DialogInterface;
import android.widget.RadioGroup;

class MainModeRadioListener implements RadioGroup.OnCheckedChangeListener {
   final MainActivity activity;

   MainModeRadioListener(MainActivity mainActivity) {
      activity = mainActivity;
   }

   @Override
   public void onCheckedChanged(RadioGroup group, int checkedId) {
      // checkedId is used directly as an index into modeFlags and modeMasks, so radio ids must
      // match the array positions.
      int flag = MainActivity.modeFlags[checkedId];
      activity.selectedMode = checkedId;
      // Masking with 249 drops the 2 and 4 bits and everything above the low byte; flags such as
      // 136, 138, 140 or 142 label the button Connect, others Run.
      activity.modeDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(activity.getText(((flag & 249) != 136) ? R.string.run : R.string.connect).toString());
      // The XOR is 0 when the mode mask equals enabledMask, which disables the button; a negative
      // result also disables it.
      activity.modeDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled((MainActivity.modeMasks[activity.selectedMode] ^ MainActivity.enabledMask) > 0);
      // Instruments appears only for a flag of exactly 136 and deviceVersion >> 8 below 8224;
      // otherwise the neutral button is blank and disabled.
      activity.modeDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setText(activity.getText((flag == 136) && ((AppGlobals.deviceVersion >> 8) < 8224) ? R.string.instruments : R.string.blank).toString());
      activity.modeDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled((flag == 136) && ((AppGlobals.deviceVersion >> 8) < 8224));
   }
}

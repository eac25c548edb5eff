package com.ixtario;

import android.widget.RadioGroup;

/**
 * A changed option starts the slide animation. The options dialog is always dismissed.
 */
class RadioSelectListener
        implements RadioGroup.OnCheckedChangeListener {
    final MainActivity activity;
    final boolean animated;
    final int[] values;

    RadioSelectListener(MainActivity paramMainActivity, boolean paramBoolean, int[] values) {
        this.activity = paramMainActivity;
        this.animated = paramBoolean;
        this.values = values;
    }

    public void onCheckedChanged(RadioGroup paramRadioGroup, int paramInt) {
        MainActivity.checkedOptionId = paramInt;
        if (this.animated) {
            if (this.activity.currentOption != paramInt) {
                // Animated mode uses 18 for a higher option id and 19 for a lower one. Choosing
                // the current option skips the animation.
                MainActivity.animationMode = paramInt > this.activity.currentOption ? 18 : 19;
                AppSettings.blockCount = paramInt;
                activity.animatedView.startAnimation(this.activity.slideAnimation);
            }
        } else {
            // Otherwise 2 means higher, 3 lower and 0 unchanged. values is indexed by the checked
            // id, so it needs an entry for every id the group can report.
            MainActivity.animationMode = paramInt > this.activity.currentOption ? 2 : (paramInt < this.activity.currentOption ? 3 : 0);
            if (MainActivity.animationMode != 0) {
                MainActivity.selectedValue = values[paramInt];
                activity.animatedView.startAnimation(this.activity.slideAnimation);
            }
        }
        this.activity.optionsDialog.dismiss();
    }
}

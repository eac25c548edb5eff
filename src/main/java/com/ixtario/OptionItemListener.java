package com.ixtario;

import android.content.DialogInterface;

/**
 * A changed option starts the fade to it, downwards for a later one and upwards for an earlier
 * one. The options dialog is always dismissed.
 */
class OptionItemListener
        implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final int[] values;

    OptionItemListener(MainActivity paramMainActivity, int[] values) {
        this.activity = paramMainActivity;
        this.values = values;
    }

    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
        // values maps the list position back to the table index.
        int index = values[paramInt];
        if (index != MainActivity.baseValue) {
            // 2 means a later option, 3 an earlier one, as onAnimationEnd reads slideDirection.
            MainActivity.slideDirection = index > MainActivity.baseValue ? 2 : 3;
            MainActivity.baseValue = index;
            activity.bottomView.startAnimation(this.activity.fadeAnimation);
        }
        paramDialogInterface.dismiss();
    }
}

/*
 * Handles a pick in an options list. The list position maps through values to a table index, which
 * is stored as the static baseValue together with a slide direction, and then the bottom view's
 * fade animation starts.
 */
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

    OptionItemListener(MainActivity mainActivity, int[] values) {
        this.activity = mainActivity;
        this.values = values;
    }

    public void onClick(DialogInterface dialog, int which) {
        // values maps the list position back to the table index.
        int index = values[which];
        if (index != MainActivity.baseValue) {
            // 2 means a later option, 3 an earlier one, as onAnimationEnd reads slideDirection.
            MainActivity.slideDirection = index > MainActivity.baseValue ? 2 : 3;
            MainActivity.baseValue = index;
            activity.bottomView.startAnimation(this.activity.fadeAnimation);
        }
        dialog.dismiss();
    }
}

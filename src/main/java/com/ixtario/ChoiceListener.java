/*
 * Single-choice list handler; it keeps no reference to the activity, because the value it writes
 * is a static field.
 */
package com.ixtario;

import android.content.DialogInterface;

/**
 * Only records the tapped row; the alert actions (9, 18) read alertResult on confirm.
 */
class ChoiceListener implements DialogInterface.OnClickListener {
    ChoiceListener(MainActivity mainActivity) {
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        MainActivity.alertResult = i;
    }
}

/*
 * Does nothing on a tick, and the constructor drops its activity argument; SpeedConfirmListener
 * reads the ticks when the dialog is confirmed.
 */
package com.ixtario;

import android.content.DialogInterface;

/**
 * Tick changes of a multi-choice list. The dialog itself keeps the checked array up to date, so
 * the confirm button reads the ticks from there; nothing else is to be done per tick.
 */
class SpeedChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    SpeedChoiceListener(MainActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
    }
}

package com.ixtario;

import android.content.DialogInterface;

/**
 * Pauses the bleed step: the countdown holds while testPaused is set.
 */
class PauseListener implements DialogInterface.OnClickListener {
    PauseListener(MainActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MainActivity.testPaused = true;
    }
}

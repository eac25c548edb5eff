/*
 * Click handler that only sets the static MainActivity.pendingMode to 1. The activity argument is
 * ignored.
 */
package com.ixtario;

import android.content.DialogInterface;

class ModeOneListener implements DialogInterface.OnClickListener {
    ModeOneListener(MainActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MainActivity.pendingMode = 1;
    }
}

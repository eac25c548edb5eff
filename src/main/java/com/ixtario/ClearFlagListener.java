/*
 * Click handler that only resets the static MainActivity.alertPending flag. The activity argument
 * is ignored.
 */
package com.ixtario;

import android.content.DialogInterface;

class ClearFlagListener implements DialogInterface.OnClickListener {
    ClearFlagListener(MainActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MainActivity.alertPending = false;
    }
}

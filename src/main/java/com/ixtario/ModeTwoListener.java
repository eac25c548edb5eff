/*
 * Click handler that marks the action as confirmed and sets the static pendingAction to 2. The
 * activity argument is unused.
 */
package com.ixtario;

import android.content.DialogInterface;

class ModeTwoListener implements DialogInterface.OnClickListener {
    ModeTwoListener(MainActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MainActivity.actionConfirmed = true;
        MainActivity.pendingAction = 2;
    }
}

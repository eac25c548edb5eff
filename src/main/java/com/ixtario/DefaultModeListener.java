/*
 * Click handler that sets AppGlobals.modeSelection to 2 when modeAvailable and modeEnabled are
 * both true, and to 1 otherwise.
 */
package com.ixtario;

import android.content.DialogInterface;

class DefaultModeListener implements DialogInterface.OnClickListener {
    DefaultModeListener(MainActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppGlobals.modeSelection = (AppGlobals.modeAvailable & AppGlobals.modeEnabled) ? 2 : 1;
    }
}

/*
 * Click handler that sets AppGlobals.promptAccepted only while promptActive is true. In any other
 * case the click changes nothing.
 */
package com.ixtario;

import android.content.DialogInterface;

class FlagSetListener implements DialogInterface.OnClickListener {
    FlagSetListener(MainActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (AppGlobals.promptActive) {
            AppGlobals.promptAccepted = true;
        }
    }
}

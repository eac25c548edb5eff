/*
 * Dialog button handler that reloads the activity's current file through loadFile, whichever
 * button was pressed.
 */
package com.ixtario;

import android.content.DialogInterface;

class ReloadClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    ReloadClickListener(MainActivity host) {
        activity = host;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.loadFile(activity.currentFile);
    }
}

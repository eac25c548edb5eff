/*
 * Dialog button handler that empties the activity's map list and sets the shared list state to 1,
 * whichever button was pressed.
 */
package com.ixtario;

import android.content.DialogInterface;

class ClearListClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    ClearListClickListener(MainActivity host) {
        activity = host;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.mapList.clear();
        AppGlobals.listState = 1;
    }
}

/*
 * Dialog click handler that calls the activity's sendCommand with an empty string, 5 and 0,
 * whichever button or index triggered it.
 */
package com.ixtario;

import android.content.DialogInterface;

class SendCommandClickListener implements DialogInterface.OnClickListener {

    final MainActivity activity;

    SendCommandClickListener(MainActivity mainActivity) {
        super();
        activity = mainActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.sendCommand("", 5, 0);
    }
}

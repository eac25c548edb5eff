/*
 * Encodes the clicked item and its option flag into channelSelection, then queues command 11
 * through pendingCommand and the global commandPending flag.
 */
package com.ixtario;

import android.content.DialogInterface;

class SelectChannelListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    SelectChannelListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Negative indexes, as sent for dialog buttons rather than list items, become 0.
        if (i < 0) {
            i = 0;
        }
        // Example: item 2 gives 1 + 4 = 5 with its flag set and 6 without, so each item owns two
        // consecutive codes.
        MainActivity.channelSelection = (this.activity.optionFlags[i] ? 1 : 2) + (i * 2);
        MainActivity.pendingCommand = 11;
        AppGlobals.commandPending = true;
    }
}

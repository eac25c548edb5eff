/*
 * Dialog OK handler that writes the whole selection array back, so enabledChannels must hold at
 * least offset + selectedChannels.length entries, or arraycopy throws.
 */
package com.ixtario;

import android.content.DialogInterface;

class DevicesOkListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final int offset;

    DevicesOkListener(MainActivity activity, int offset) {
        this.activity = activity;
        this.offset = offset;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The ticks go back into the active bank's flags, at the offset they were copied from.
        System.arraycopy(MainActivity.selectedChannels, 0, MainActivity.enabledChannels, this.offset,
                MainActivity.selectedChannels.length);
    }
}

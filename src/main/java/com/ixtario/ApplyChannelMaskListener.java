package com.ixtario;

import android.content.DialogInterface;

/**
 * Packs the three channel settings into 5-bit fields and saves.
 */
class ApplyChannelMaskListener implements DialogInterface.OnClickListener {
    ApplyChannelMaskListener(MainActivity mainActivity) {
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        int[] iArr = MainActivity.channelSettings;
        // Settings of 3, 3 and 3 give 3 | 96 | 3072 = 3171. A value above 31 overlaps the next
        // field.
        MainActivity.channelMask = iArr[0] | (iArr[1] << 5) | (iArr[2] << 10);
        AppSettings.save();
    }
}

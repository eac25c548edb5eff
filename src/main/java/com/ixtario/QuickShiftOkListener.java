/*
 * Writes the three shift times from MainActivity.shiftTimes into the low 15 bits of the static
 * qshiftLevel when the dialog is confirmed. TableData.storeOptions later copies that word into the
 * image, but only when it is nonzero.
 */
package com.ixtario;

import android.content.DialogInterface;

/**
 * Packs the three shift times into the 5-bit fields of qshiftLevel.
 */
class QuickShiftOkListener implements DialogInterface.OnClickListener {
    /**
     * The activity argument is not kept; the click works only on static MainActivity fields.
     */
    QuickShiftOkListener(MainActivity mainActivity) {
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Settings of 3, 3 and 3 give 3 | 96 | 3072 = 3171. A value above 31 overlaps the next
        // field.
        // The RPM thresholds and bit 15 stay as they were.
        MainActivity.qshiftLevel = (MainActivity.qshiftLevel & ~0x7fff) | MainActivity.shiftTimes[0] | (MainActivity.shiftTimes[1] << 5) | (MainActivity.shiftTimes[2] << 10);
    }
}

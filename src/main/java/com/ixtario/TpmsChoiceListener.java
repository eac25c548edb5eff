/*
 * Copies each tick of the TPMS multi-choice list into the shared items array as it happens. Bar
 * and psi are kept exclusive both in the array and in the dialog's own list view, because
 * TpmsOkListener reads the list view's checked positions rather than this array.
 */
package com.ixtario;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Handles one item of the TPMS list: item 0 switches TPMS, items 1 (bar) and 2 (psi) behave as
 * an exclusive pair.
 */
class TpmsChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    final boolean[] items;

    TpmsChoiceListener(MainActivity mainActivity, boolean[] items) {
        this.items = items;
    }

    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        items[which] = isChecked;
        // Ticking one unit unticks its partner.
        if (which > 0 && isChecked) {
            // Items 1 and 2 name each other, so ticking 2 gives partner 1 and ticking 1 gives
            // partner 2; unticking either leaves the other as it was.
            int partner = which == 1 ? 2 : 1;
            items[partner] = false;
            ((AlertDialog) dialog).getListView().setItemChecked(partner, false);
        }
    }
}

/*
 * Applies a checklist dialog's result on OK: ticked states, held in checkedItems by list position,
 * are written into the larger selection array, and the whole array goes to
 * MainActivity.applySelection.
 */
package com.ixtario;

import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Copies checked states into selection through a position-to-slot index list.
 */
class LogSaveListener implements DialogInterface.OnClickListener {
   final ArrayList indexes;
    final boolean[] selection;
    final MainActivity activity;
    final ArrayList items;
    final boolean[] checkedItems;

    LogSaveListener(MainActivity mainActivity, ArrayList items, ArrayList indexes, boolean[] selection, boolean[] checked) {
        activity = mainActivity;
        this.items = items;
        this.indexes = indexes;
        this.selection = selection;
        checkedItems = checked;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        // indexes must hold at least as many entries as items. Slots not listed keep their
        // previous values.
        for (int i2 = 0; i2 < items.size(); i2++) {
            // Indexes [4, 7] with checks [true, false] set selection[4] to true and selection[7]
            // to false.
            int intValue = ((Integer) indexes.get(i2)).intValue();
            selection[intValue] = checkedItems[i2];
        }
        activity.applySelection(selection);
    }
}

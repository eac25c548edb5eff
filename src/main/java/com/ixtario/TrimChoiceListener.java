/*
 * Each tick or untick writes isChecked into itemSelected at the item's position, and the activity
 * argument is not kept. With two items, only positions 0 and 1 are ever written.
 */
package com.ixtario;

import android.content.DialogInterface;

/**
 * Keeps the ticked state of the two trim items in the array the save button reads.
 */
class TrimChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    final boolean[] itemSelected;

    TrimChoiceListener(MainActivity activity, boolean[] itemSelected) {
        this.itemSelected = itemSelected;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        itemSelected[which] = isChecked;
    }
}

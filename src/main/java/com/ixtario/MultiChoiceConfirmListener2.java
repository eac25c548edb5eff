/*
 * On confirm, joins the items whose activity.checkedItems flag is set into
 * MainActivity.selectedItems, each followed by ";", then calls sendCommand("", 6, 64). With items
 * A, B, C and flags true, false, true it builds "A;C;"; none checked leaves an empty string.
 */
package com.ixtario;

import android.content.DialogInterface;

class MultiChoiceConfirmListener2 implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final int count;
    final String[] items;

    MultiChoiceConfirmListener2(MainActivity paramMainActivity, int paramInt, String[] paramArrayOfString) {
        this.activity = paramMainActivity;
        this.count = paramInt;
        this.items = paramArrayOfString;
    }

    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
        MainActivity.selectedItems = "";
        for (paramInt = 0; paramInt < this.count; ++paramInt) {
            if (activity.checkedItems[paramInt]) {
                MainActivity.selectedItems = MainActivity.selectedItems.concat(this.items[paramInt].concat(";"));
            }
        }
        this.activity.sendCommand("", 6, 64);
    }
}

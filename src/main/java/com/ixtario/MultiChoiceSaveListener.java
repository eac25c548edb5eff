package com.ixtario;

import android.content.DialogInterface;

class MultiChoiceSaveListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final int lastIndex;
    final int excludedIndex;

    MultiChoiceSaveListener(MainActivity activity, int i, int i2) {
        this.activity = activity;
        this.lastIndex = i;
        this.excludedIndex = i2;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        int mask = 0;
        for (int i = 0; i <= this.lastIndex; i++) {
            if (i != this.excludedIndex && this.activity.checkedItems[i]) {
                mask |= 1 << i;
            }
        }
        MapTables.setOptionMask(mask);
    }
}

/*
 * On click, selectEntry receives the stored index and then resetEntry(0) runs, always in that
 * order.
 */
package com.ixtario;

import android.content.DialogInterface;

class ResetAndSelectListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final int index;

    ResetAndSelectListener(MainActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.selectEntry(index);
        activity.resetEntry(0);
    }
}

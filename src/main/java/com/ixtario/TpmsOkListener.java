/*
 * On OK, reads the three ticks from the dialog's list and stores them in MainActivity's static
 * TPMS state. Only when one of them differs from before does it set pendingState 2 and schedule
 * command 11, so an unchanged dialog sends nothing.
 */
package com.ixtario;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.SparseBooleanArray;

class TpmsOkListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    TpmsOkListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The ticks are read from the list: 0 enabled, 1 bar, 2 psi.
        SparseBooleanArray checked = ((AlertDialog) dialog).getListView().getCheckedItemPositions();
        // A position never ticked is absent from the SparseBooleanArray, and get returns false for
        // it.
        boolean[] selected = { checked.get(0), checked.get(1), checked.get(2) };
        // Compared against the old state, so this must run before tpmsEnabled and flags are
        // overwritten.
        boolean changed = MainActivity.tpmsEnabled != selected[0]
                | MainActivity.flags[1] != selected[1] | MainActivity.flags[2] != selected[2];
        MainActivity.tpmsEnabled = selected[0];
        // flags now refers to this new array, so flags[0] repeats tpmsEnabled.
        MainActivity.flags = selected;
        // pendingState 2 makes the 0x704 exchange send the enable and unit commands.
        if (changed) {
            MainActivity.pendingState = 2;
            activity.scheduleCommand(11, 0);
        }
    }
}

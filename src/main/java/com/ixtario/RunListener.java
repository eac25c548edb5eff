/*
 * Button handler that queues the command at the activity's listIndex. The pick must already be
 * stored there, as TestChoiceListener does on a list click.
 */
package com.ixtario;

import android.content.DialogInterface;

/**
 * Runs the test picked in the list, regardless of which button index is passed.
 */
class RunListener implements DialogInterface.OnClickListener {
  final MainActivity activity;

    RunListener(MainActivity mainActivity) {
        activity = mainActivity;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        activity.queueCommand(activity.listIndex);
    }
}

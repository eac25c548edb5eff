package com.ixtario;

import android.content.DialogInterface;

/**
 * Calls runAction regardless of which button index is passed.
 */
class ActionClickListener implements DialogInterface.OnClickListener {
  final MainActivity activity;

    ActionClickListener(MainActivity mainActivity) {
        activity = mainActivity;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        activity.runAction();
    }
}

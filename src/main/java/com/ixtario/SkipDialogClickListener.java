/*
 * Dialog click handler that calls the activity's continueStartup with false, whichever button or
 * index triggered it.
 */
package com.ixtario;

import android.content.DialogInterface;

class SkipDialogClickListener implements DialogInterface.OnClickListener {

    final MainActivity activity;

    SkipDialogClickListener(MainActivity mainActivity){
        super();
        activity = mainActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.continueStartup(false);
    }
}

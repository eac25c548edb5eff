/*
 * Dialog button handler for refusing the agreement; it keeps the activity only so that the click
 * can finish it.
 */
package com.ixtario;

import android.content.DialogInterface;

class AgreementRefuseListener implements DialogInterface.OnClickListener {

    final MainActivity activity;

    AgreementRefuseListener(MainActivity mainActivity) {
        super();
        activity = mainActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Any button in this dialog closes the whole activity.
        activity.finish();
    }
}

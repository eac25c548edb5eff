package com.ixtario;

import android.content.DialogInterface;

/**
 * If a transfer is running, it aborts it. Otherwise, in ECU state 3 or 8, it clears the mode and
 * reports ERR_OFFON.
 */
class ValidateOnOffListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    ValidateOnOffListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (MainActivity.readRequested | MainActivity.writeRequested) {
            MainActivity.abortRequested = true;
        } else if ((MainActivity.ecuState == 3) | (MainActivity.ecuState == 8)) {
            AppGlobals.setEcuMode(EcuMode.MODE_NULL);
            this.activity.showMessage(null, null, MainActivity.ecuSession.getErrorMessage(EcuResultCode.ERR_OFFON), 0, 20, 2, 11);
        }
    }
}

/*
 * On OK, copies the whole edited paramValue array into paramDefaults, at offset 6 for the second
 * bank and 0 for the first.
 */
package com.ixtario;

import android.content.DialogInterface;

/**
 * Keeps the parameter values as the active bank's defaults.
 */
class ParametersOkListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    ParametersOkListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The same bank offset that parametersDialog copied them from.
        int offset = ByteSearch.secondBank ? 6 : 0;
        // paramDefaults must hold the offset plus paramValue.length entries, so six values in the
        // second bank need 12, or arraycopy throws.
        System.arraycopy(MainActivity.paramValue, 0, MainActivity.paramDefaults, offset, MainActivity.paramValue.length);
    }
}

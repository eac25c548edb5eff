package com.ixtario;

import android.content.DialogInterface;

/**
 * Only records the tapped row. AccountSelectListener later reads accountIndex on confirm.
 */
class SelectIndexListener implements DialogInterface.OnClickListener {
    SelectIndexListener(MainActivity mainActivity) {
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        MainActivity.accountIndex = i;
    }
}

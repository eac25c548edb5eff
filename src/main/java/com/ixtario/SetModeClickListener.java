/*
 * On click sets MainActivity.inputMode to 2 directly, without calling applyInputMode as
 * ConnectionModeClickListener does.
 */
package com.ixtario;

import android.content.DialogInterface;

class SetModeClickListener implements DialogInterface.OnClickListener {
    SetModeClickListener(MainActivity mainActivity) {
    }

    public void onClick(DialogInterface dialog,
                        int which) {
        MainActivity.inputMode = 2;
    }
}

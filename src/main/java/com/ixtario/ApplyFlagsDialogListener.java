/*
 * Stores the startup checkbox state as flags when a dialog button is clicked, then always saves
 * the settings.
 */
package com.ixtario;

import android.content.DialogInterface;

class ApplyFlagsDialogListener implements DialogInterface.OnClickListener {
    ApplyFlagsDialogListener(MainActivity mainActivity) {
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int which) {
        if (MainActivity.startupCheck != null) {
            // An enabled box adds 2 and an unchecked box adds 1, so an enabled, unchecked box
            // gives 3.
            AppSettings.setStartupFlags((MainActivity.startupCheck.isEnabled() ? 2 : 0) | (!MainActivity.startupCheck.isChecked() ? 1 : 0));
        }
        AppSettings.save();
    }
}

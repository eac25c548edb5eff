package com.ixtario;

import android.content.DialogInterface;

class SetModeClickListener implements DialogInterface.OnClickListener {
    SetModeClickListener(MainActivity paramMainActivity) {
    }

    public void onClick(DialogInterface paramDialogInterface,
                        int paramInt) {
        // Only sets inputMode to 2. The activity is neither kept nor notified.
        MainActivity.inputMode = 2;
    }
}

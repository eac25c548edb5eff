/*
 * Multi-choice handler with an empty body, so ticking or unticking an item runs no code here.
 */
package com.ixtario;

import android.content.DialogInterface;

class LogMultiChoiceListener
        implements DialogInterface.OnMultiChoiceClickListener {
    LogMultiChoiceListener(LogActivity logActivity) {
    }

    public void onClick(DialogInterface dialog, int which,
                        boolean isChecked) {
    }
}

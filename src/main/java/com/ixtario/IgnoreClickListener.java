/*
 * Dialog click handler with an empty body; the activity argument is not kept.
 */
package com.ixtario;

import android.content.DialogInterface;

class IgnoreClickListener implements DialogInterface.OnClickListener {
    IgnoreClickListener(MainActivity mainActivity) {
    }

    public void onClick(DialogInterface dialogInterface, int i) {
    }
}

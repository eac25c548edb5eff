/*
 * Dialog click listener with an unused constructor argument and an empty click handler.
 */
package com.ixtario;

import android.content.DialogInterface;

class PlaceholderDialogListener implements DialogInterface.OnClickListener {

    PlaceholderDialogListener(MainActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}

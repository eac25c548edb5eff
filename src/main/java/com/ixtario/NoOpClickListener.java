/*
 * A dialog click handler whose constructor ignores the activity and whose click does nothing.
 */
package com.ixtario;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener {
    NoOpClickListener(MainActivity mainActivity) {
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}

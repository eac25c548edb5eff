package com.ixtario;

import android.content.DialogInterface;

class EmptyClickListener implements DialogInterface.OnClickListener {
    /**
     * Does nothing on click; the constructor argument is not kept.
     */
    EmptyClickListener(MainActivity mainActivity) {
    }

    public void onClick(DialogInterface dialogInterface, int i) {
    }
}

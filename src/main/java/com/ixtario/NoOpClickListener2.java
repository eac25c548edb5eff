package com.ixtario;

import android.content.DialogInterface;

class NoOpClickListener2 implements DialogInterface.OnClickListener {
    /**
     * Does nothing on click; the constructor argument is not kept.
     */
    NoOpClickListener2(MainActivity mainActivity) {
    }

    public void onClick(DialogInterface dialogInterface, int i) {
    }
}

/*
 * On a dialog click, clears dialogShown and, if a read or write is requested, cancels both, raises
 * the abort and global reset flags, resets lastAddress and clears statusShown.
 */
package com.ixtario;

import android.content.DialogInterface;

class ResetStateListener implements DialogInterface.OnClickListener {
    ResetStateListener(MainActivity mainActivity) {
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        MainActivity.dialogShown = false;
        // With neither request set, only dialogShown is changed.
        if (MainActivity.readRequested | MainActivity.writeRequested) {
            MainActivity.readRequested = false;
            MainActivity.writeRequested = false;
            MainActivity.abortRequested = true;
            MainActivity.lastAddress = 65535;
            AppGlobals.resetRequested = true;
            MainActivity.statusShown = false;
        }
    }
}

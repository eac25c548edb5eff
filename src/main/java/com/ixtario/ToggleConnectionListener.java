/*
 * Click handler that starts a connection when activeConnection is null and stops the current one
 * otherwise. The state is read at click time.
 */
package com.ixtario;

import android.content.DialogInterface;

class ToggleConnectionListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    ToggleConnectionListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (activity.activeConnection == null) {
            activity.startConnection();
        } else {
            activity.stopConnection();
        }
    }
}

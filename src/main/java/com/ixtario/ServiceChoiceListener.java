/*
 * List-click handler that stores the picked row in the static MainActivity.alertResult; the
 * activity argument is not kept.
 */
package com.ixtario;

import android.content.DialogInterface;

/**
 * Records the interval picked in the list; the OK button sends it.
 */
class ServiceChoiceListener implements DialogInterface.OnClickListener {
    ServiceChoiceListener(MainActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MainActivity.alertResult = which;
    }
}

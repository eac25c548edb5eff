package com.ixtario;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * Closes LogActivity with RESULT_OK from a dialog button when the action is 7 or closing was asked
 * for.
 */
class ResultDialogListener implements DialogInterface.OnClickListener {
    final int action;
    final boolean finishAfter;
    final LogActivity activity;

    ResultDialogListener(LogActivity logActivity, int action, boolean finishAfter) {
        this.activity = logActivity;
        this.action = action;
        this.finishAfter = finishAfter;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Otherwise the click leaves the activity open; the result is set before finish() so the
        // caller receives RESULT_OK with an empty Intent.
        if (this.action == 7 | this.finishAfter) {
            this.activity.setResult(Activity.RESULT_OK, new Intent());
            this.activity.finish();
        }
    }
}

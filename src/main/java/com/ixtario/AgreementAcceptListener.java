/*
 * Dialog button handler that keeps the activity so that accepting can resume the start-up checks;
 * dialog callbacks run on the UI thread.
 */
package com.ixtario;

import android.content.DialogInterface;

/**
 * Accepting the agreement goes on with the start-up checks.
 */
class AgreementAcceptListener implements DialogInterface.OnClickListener {
   final MainActivity activity;

   AgreementAcceptListener(MainActivity mainActivity) {
      activity = mainActivity;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      // The clicked button is ignored.
      activity.checkRequirements();
   }
}

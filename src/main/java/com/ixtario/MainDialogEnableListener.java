package com.ixtario;

import android.content.DialogInterface;

/**
 * Confirms the dialog choice by passing true to applyDialogChoice.
 */
class MainDialogEnableListener implements DialogInterface.OnClickListener {
   final MainActivity activity;

   MainDialogEnableListener(MainActivity activity_dialog) {
      activity = activity_dialog;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      // The clicked button is ignored; the choice is always true.
      activity.applyDialogChoice(true);
   }
}

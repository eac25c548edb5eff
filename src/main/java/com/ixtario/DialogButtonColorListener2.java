/*
 * Colors an AlertDialog's buttons once it is shown: for dialog types 5 and 6 the negative button
 * text turns red and the positive text green, and any other type keeps the default colors.
 */
package com.ixtario;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.Button;

class DialogButtonColorListener2 implements DialogInterface.OnShowListener {
   final int dialogType;
   final AlertDialog dialog;

   /**
    * The MainActivity argument is not stored; only the type and the dialog are kept.
    */
   DialogButtonColorListener2(MainActivity context, int dialogId, AlertDialog alertDialog) {
      dialogType = dialogId;
      dialog = alertDialog;
   }

   @Override
   public void onShow(DialogInterface dialogInterface) {
      if ((dialogType == 5) | (dialogType == 6)) {
         // AlertDialog buttons exist only after the dialog is shown, which is why the lookup
         // happens in onShow rather than at construction.
         Button negButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
         Button posButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

         negButton.setTextColor(Color.RED);
         posButton.setTextColor(Color.rgb(0, 200, 0));
      }
   }
}

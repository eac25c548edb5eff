/*
 * Forwards a dialog click to the activity as a choice, picking one of two values fixed at
 * construction; which button was clicked is ignored.
 */
package com.ixtario;

import android.content.DialogInterface;

class ChoiceDialogListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final int firstChoice;
    final int secondChoice;
    /**
     * When true, the first value is sent, otherwise the second; it is set once in the constructor.
     */
    final boolean useFirstChoice;

    ChoiceDialogListener(MainActivity mainActivity, boolean useFirst, int first, int second) {
        this.activity = mainActivity;
        this.useFirstChoice = useFirst;
        this.firstChoice = first;
        this.secondChoice = second;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int which) {
        this.activity.selectChoice(true, this.useFirstChoice ? this.firstChoice : this.secondChoice);
    }
}

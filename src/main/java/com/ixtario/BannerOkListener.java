/*
 * OK handler of the banner dialog: it keeps the input field given at construction and, on click,
 * copies its text into MainActivity.bannerText for centerBanner.
 */
package com.ixtario;

import android.content.DialogInterface;
import android.widget.EditText;

class BannerOkListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    /**
     * Belongs to the same dialog and is read only when the button is clicked.
     */
    final EditText inputField;

    BannerOkListener(MainActivity mainActivity, EditText editText) {
        this.activity = mainActivity;
        this.inputField = editText;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int which) {
        // Stored before centerBanner runs, which pads and encodes it for the dash. Empty input
        // gives "".
        MainActivity.bannerText = this.inputField.getText().toString();
        this.activity.centerBanner();
    }
}

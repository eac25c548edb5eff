/*
 * Fetches a token for the account at the shared accountIndex (the clicked position i is not used),
 * stores it in the static accountToken and starts a request with it.
 */
package com.ixtario;

import android.content.DialogInterface;

class AccountSelectListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    AccountSelectListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        MainActivity.accountToken = this.activity.getAccountToken(MainActivity.accounts[MainActivity.accountIndex].name);
        // An empty token shows the no-account message and returns before any request is started.
        if (MainActivity.accountToken.equals("")) {
            MainActivity mainActivity = this.activity;
            mainActivity.showMessage(null, null, mainActivity.getText(R.string.no_account).toString(), 0, 23, 1, 0);
            return;
        }
        this.activity.startRequest(MainActivity.accountToken, 10);
    }
}

/*
 * Builds a file name from the account and request code, then asks the activity to query or update
 * it when online. One Message is posted to the activity's messageHandler: the account goes in its
 * Bundle, the request code in arg2 and an outcome code in arg1. Any exception before the send is
 * printed, and no message goes out.
 */
package com.ixtario;

import android.os.Bundle;
import android.os.Message;

/**
 * Requests the account's .lic or .usr file and posts the result to the activity's handler.
 */
class AccountRequestTask implements Runnable {
    final MainActivity activity;
    final String account;
    final int requestCode;

    AccountRequestTask(MainActivity activity, String account, int requestCode) {
        this.activity = activity;
        this.account = account;
        this.requestCode = requestCode;
    }

    @Override
    public void run() {
        try {
            // Request codes 4 and 5 use ".usr" and every other code uses ".lic". For example,
            // account "abc" with code 5 gives "abc.usr".
            String extension = (requestCode != 5 & requestCode != 4) ? ".lic" : ".usr";
            String fileName = account.concat(extension);
            Message obtain = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("account", account);
            obtain.setData(bundle);
            obtain.arg2 = requestCode;
            if (activity.isOnline()) {
                // Integer division sends codes 0 to 9 to queryAccount and codes 10 and above to
                // updateAccount.
                if (requestCode / 10 == 0) {
                    int responseCode = activity.queryAccount(fileName, requestCode);
                    // A 200 reply is reported as the request code itself. Any other status is
                    // passed through, so the handler can tell them apart.
                    if (responseCode == 200) {
                        obtain.arg1 = requestCode;
                    } else {
                        obtain.arg1 = responseCode;
                    }
                } else {
                    int resultCode = activity.updateAccount(fileName, requestCode);
                    // Since & binds tighter than |, code 11 counts only in extendedMode. Result 0
                    // with code 12 gives 12, result -3 with code 12 stays -3, and result -3 with
                    // code 10 gives 7.
                    obtain.arg1 = resultCode + ((resultCode > -2) | (requestCode == 10 | requestCode == 11 & MainActivity.extendedMode | requestCode == 14 | requestCode == 20 | requestCode == 21 | requestCode == 30) ? requestCode : 0);
                }
            } else {
                obtain.arg1 = -1;
            }
            activity.messageHandler.sendMessage(obtain);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

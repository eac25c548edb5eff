/*
 * Click handler with an empty body; the constructor also keeps no reference to the activity.
 */
package com.ixtario;

import android.content.DialogInterface;

class NoticeClickListener
        implements DialogInterface.OnClickListener {
    NoticeClickListener(MainActivity mainActivity) {
    }

    public void onClick(DialogInterface dialog,
                        int which) {
    }
}

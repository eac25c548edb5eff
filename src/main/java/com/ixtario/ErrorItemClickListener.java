/*
 * Item click handler for the fault-code list that passes the tapped row position unchanged to
 * showDtcDetail, so the index follows the adapter's row order.
 */
package com.ixtario;

import android.view.View;
import android.widget.AdapterView;

/**
 * Shows the description of the tapped fault code.
 */
class ErrorItemClickListener implements AdapterView.OnItemClickListener {
    final MainActivity activity;

    ErrorItemClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        this.activity.showDtcDetail(i);
    }
}

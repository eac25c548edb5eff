package com.ixtario;

import android.view.View;
import android.widget.AdapterView;

/**
 * Closes the list, then loads the tapped item.
 */
class ItemSelectListener implements AdapterView.OnItemClickListener {
    final MainActivity activity;

    ItemSelectListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        this.activity.listDialog.dismiss();
        // Set before loadSelectedItem, which reads selectedListItem.
        MainActivity.selectedListItem = i;
        this.activity.loadSelectedItem();
    }
}

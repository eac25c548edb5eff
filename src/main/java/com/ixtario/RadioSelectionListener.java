/*
 * Applies a choice made in the selection dialog's radio group to the current map table and closes
 * the dialog.
 */
package com.ixtario;

import android.widget.RadioGroup;

class RadioSelectionListener implements RadioGroup.OnCheckedChangeListener {
    final boolean useTable;
    final int[] values;
    final String[] labels;
    final MainActivity activity;

    RadioSelectionListener(MainActivity mainActivity, boolean z, int[] iArr, String[] strArr) {
        this.activity = mainActivity;
        this.useTable = z;
        this.values = iArr;
        this.labels = strArr;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // checkedId is used as an index into values and labels, so the radio ids must run from 0
        // to one less than the array lengths.
        MainActivity.checkedOption = checkedId;
        if (this.useTable) {
            // In table mode the radio value becomes the active table value and selectedValue is
            // read from tableValues; otherwise the active value goes back to its default and the
            // radio value itself is selected.
            MapTables.activeValue = this.values[checkedId];
            MainActivity.selectedValue = MainActivity.tableValues[MainActivity.tableIndexes[MainActivity.selectedTable]];
        } else {
            MapTables.activeValue = MapTables.defaultValue;
            MainActivity.selectedValue = this.values[checkedId];
        }
        MapSelection.id = this.labels[checkedId];
        if (MainActivity.tableShown) {
            this.activity.refreshTable(true);
        }
        // compareTable returning 1 marks the table as differing, and 0 means identical, which
        // redraws the table and shows a toast; with the table shown and a result of 0 it is
        // redrawn twice.
        int diff = MapTables.compareTable(MainActivity.selectedTable);
        MainActivity.tableDiffers = diff == 1;
        if (diff == 0) {
            this.activity.refreshTable(true);
            this.activity.showToast(this.activity.getText(R.string.table_identical).toString(), 0, Boolean.TRUE);
        }
        this.activity.selectionDialog.dismiss();
    }
}

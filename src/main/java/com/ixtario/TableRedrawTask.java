/*
 * Runs one step of the table's touch handling from the shared static touchPhase bits: phase 1 ends
 * a touch, a first pass sets bit 4 and schedules longPressTask, and a pass with bit 4 already set
 * selects the cell under the last touch point.
 */
package com.ixtario;

class TableRedrawTask implements Runnable {
    final TableView view;

    TableRedrawTask(TableView tableView) {
        this.view = tableView;
    }

    public void run() {
        if ((TableView.touchPhase > 0) & (!TableView.tableModel.selecting)) {
            TableView.gestureLocked = ((TableView.touchPhase & 8) == 8);
            if (TableView.touchPhase == 1) {
                TableView.tableModel.layoutFlags = (0xFF & TableView.tableModel.layoutFlags);
                TableView.touchPhase = 0;
            } else if (((TableView.touchPhase & 0x4) != 4) && (!MainActivity.repeatDisabled)) {
                TableView.touchPhase |= 4;
                // The delay is 1000 ms when computeArrowFlags reports any flag, 100 ms otherwise.
                this.view.handler.postDelayed(this.view.longPressTask, TableView.tableModel.computeArrowFlags() > 0 ? 1000L : 100L);
            } else if ((TableView.touchPhase & 0x4) == 4) {
                int result = 0;
                if (!TableView.tableModel.rangeSelected) {
                    TableView.tableModel.layoutFlags = (0xFF & TableView.tableModel.layoutFlags);
                    result = TableView.tableModel.selectCell(this.view.lastX / this.view.viewWidth, this.view.lastY / this.view.viewHeight, 0, false);
                    if ((result & 0x1) == 1)
                        this.view.invalidate();
                }
                // Any of bits 4 to 7 in selectCell's result marks a long press.
                this.view.longPressed = ((result & 0xF0) > 0);
                TableView.touchPhase = 0;
                TableView.gestureLocked = false;
            }
            // For example, touchPhase 9 has bit 8, so it is locked; bit 4 is clear, so it becomes
            // 13 and the task is posted, then &= 4 leaves 4 for the next pass.
            if (TableView.gestureLocked) {
                TableView.touchPhase &= 4;
                if ((!(this.view.longPressed)) & (!TableView.tableModel.hasCheckedRows))
                    TableView.tableModel.layoutFlags |= 0x100;
            }
            this.view.invalidate();
        }
    }
}

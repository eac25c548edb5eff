package com.ixtario;

import android.view.View;
import android.widget.CheckBox;

/**
 * Handles one checkbox of a group: box 0 enables or disables the rest, and later boxes behave as
 * exclusive pairs.
 */
class CheckBoxGroupListener implements View.OnClickListener {

    final CheckBox anchorBox;
    final CheckBox[] boxes;

    CheckBoxGroupListener(MainActivity mainActivity, CheckBox box0, CheckBox[] boxes) {
        anchorBox = box0;
        this.boxes = boxes;
    }

    public void onClick(View view) {
        int boxId = anchorBox.getId();
        // Id 0 means the master box: every other box follows its checked state.
        if (boxId == 0) {
            for (int i = 1; i < boxes.length; i++) {
                boxes[i].setEnabled(boxes[0].isChecked());
            }
            return;
        }

        // The anchor's view id doubles as the index into boxes, so ids must lie between 0 and
        // boxes.length - 1.
        boxes[boxId].setChecked(true);

        // Boxes 1/2 and 3/4 are exclusive pairs: uncheck the partner.
        boxes[(boxId % 2) + (boxId - 1 & 2) + 1].setChecked(false);
    }
}

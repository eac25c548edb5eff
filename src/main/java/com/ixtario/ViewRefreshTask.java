/*
 * Steps the static refreshState one pass at a time. A value of 4 resets the state and redraws
 * fanRect, and positive values redraw mainView. Passes below 1 do nothing.
 */
package com.ixtario;

/**
 * Applies the pending refresh state and redraws the affected view.
 */
class ViewRefreshTask implements Runnable {
    final MainActivity activity;

    ViewRefreshTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // This is checked first, so 4 never reaches the highlight logic below.
        if (MainActivity.refreshState == 4) {
            MainActivity.refreshState = 0;
            MainActivity.refreshActive = false;
            activity.fanRect.invalidate();
            return;
        }
        if (MainActivity.refreshState > 0) {
            boolean secondPhase = true;
            // Only an exact 2 counts as the second phase. For example, 10 (bit 3 plus 2) is not
            // the second phase on this pass.
            if (MainActivity.refreshState != 2) {
                secondPhase = false;
            }
            MainActivity.secondPhase = secondPhase;
            if (secondPhase) {
                MainActivity.lastHighlight = MainActivity.highlight;
                // Keeps only the low 8 bits of layoutFlags and drops every higher bit before the
                // highlight is recomputed.
                MainActivity.mapTable.layoutFlags &= 0xff;
            }
            // bit 3 requests the highlight
            MainActivity.highlight = (MainActivity.refreshState & 8) == 8;
            // A plain 1 is consumed here. A highlighted value such as 9 instead becomes 1 below
            // and is consumed on the next pass.
            if (MainActivity.refreshState == 1) {
                MainActivity.refreshState = 0;
            }
            if (MainActivity.highlight) {
                // Clears bit 3 and above. For example, 10 becomes 2, so the next pass takes the
                // second-phase path without the highlight.
                MainActivity.refreshState &= 7;
                // While scrollLocked is set, the highlight is recorded but highlightFlag is not
                // added to layoutFlags.
                if (!MainActivity.mapTable.scrollLocked) {
                    MapTableView table = MainActivity.mapTable;
                    table.layoutFlags |= activity.highlightFlag;
                }
            }
            activity.mainView.invalidate();
        }
    }
}

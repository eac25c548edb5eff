/*
 * Keeps only the low eight bits of MainActivity.layoutState.layoutFlags (0x1A3 becomes 0xA3) and
 * then invalidates the main view so it redraws.
 */
package com.ixtario;

class ClearFlagAndRedrawTask implements Runnable {

    final MainActivity activity;

    ClearFlagAndRedrawTask(MainActivity mainactivity) {
        super();
        activity = mainactivity;
    }

    @Override
    public void run() {
        MainActivity.layoutState.layoutFlags = MainActivity.layoutState.layoutFlags & 255;
        activity.mainView.invalidate();
    }
}

/*
 * Runnable that, on the graph screen and otherwise on the TPMS screen, sets that screen's mode to
 * the opposite of its default and applies it to the dashboard. It then cancels pending mode
 * callbacks and clears the pending flag. On any other screen it changes nothing.
 */
package com.ixtario;

class ModeToggleRunnable implements Runnable {
    final MainActivity activity;

    ModeToggleRunnable(MainActivity host) {
        activity = host;
    }

    @Override
    public void run() {
        if (activity.graphScreen) {
            MainActivity.graphMode = !MainActivity.graphDefault;
            activity.dashboard.setGraphMode(MainActivity.graphMode, false);
        } else if (activity.tpmsScreen) {
            MainActivity.tpmsMode = !MainActivity.tpmsDefault;
            activity.dashboard.setTPMSMode(MainActivity.tpmsMode);
        } else {
            return;
        }
        activity.modeHandler.removeCallbacks(activity.modeRunnable);
        MainActivity.modeTogglePending = false;
    }
}

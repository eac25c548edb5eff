/*
 * Runnable that shows the load-failure alert only if the map list is still not marked loaded when
 * it runs.
 */
package com.ixtario;

class LoadFailRunnable implements Runnable {
    final LongDelayUiTask owner;

    LoadFailRunnable(LongDelayUiTask task) {
        owner = task;
    }

    @Override
    public void run() {
        if (!MainActivity.mapListLoaded) {
            owner.activity.showAlert(null, null, null, R.string.load_fail, 12, 2, 0);
        }
    }
}

/*
 * UI-thread step run after DelayedStateTask's delay. It reads the controller's connection flags
 * and several MainActivity statics, then refreshes the gauges or the header. When an upload is
 * pending it sends it, or shows why it cannot. Finally it either dismisses the connect dialog or,
 * once only, calls the activity's onInitialized.
 */
package com.ixtario;

class StatePollingTask implements Runnable {

    final DelayedStateTask task;

    StatePollingTask(DelayedStateTask delayedStateTask) {
        super();
        task = delayedStateTask;
    }

    @Override
    public void run() {
        ConnectionState outerState = task.controller.state;
        // A full refresh happens when bit 1 is set or settingsChanged is true: flags 2 or 10
        // qualify, flags 8 updates only the header, and flags 1 updates nothing.
        if ((outerState.flags & 2) == 2 | MainActivity.settingsChanged == true) {
            outerState.activity.configureGauges(MainActivity.gaugeLayout, MainActivity.gaugeCount, MainActivity.gaugeStyle == 1, MainActivity.gaugeUnits, MainActivity.gaugeColors, false);
            task.controller.state.activity.updateHeader(MainActivity.headerText, false);
            MainActivity.settingsChanged = false;
            AppGlobals.setUnitSystem(MainActivity.unitSystem);
            task.controller.state.activity.restoreSelection(MainActivity.selectedPage, MainActivity.selectedItem);
        } else if ((outerState.flags & 7) == 0) {
            outerState.activity.updateHeader(MainActivity.headerText, false);
        }
        // The upload branch runs only when flags is exactly 8; uploadPending stays 1 on the alert
        // and info paths and is cleared only after the command is sent.
        if (task.controller.state.flags == 8 && MainActivity.uploadPending == 1)
            if (!task.controller.state.activity.isHostAvailable() && MainActivity.localMode == 0)
                task.controller.state.activity.showAlert(null, null, null, R.string.no_host, 20, 2, 38);
            else if (MainActivity.uploadAttempts == 0) {
                task.controller.state.activity.sendCommand("", MainActivity.extendedMode ? 10 : 4, 0);
                // The command code is 10 in extended mode and 4 otherwise.
                MainActivity.uploadPending = 0;
            } else {
                task.controller.state.activity.showInfo(105);
            }
        // Flags 10 dismisses the connect dialog; any other value runs onInitialized, guarded by
        // the static initialized flag so it happens once.
        if (task.controller.state.flags == 10) {
            task.controller.state.activity.dismissConnectDialog();
        } else {
            if (MainActivity.initialized == false){
                MainActivity.initialized = true;
                task.controller.state.activity.onInitialized();
            }
        }
    }
}

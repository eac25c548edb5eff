/*
 * Handles link messages: what 1 carries a new link state in arg1, what 2 a response string for the
 * activity, what 4 the connected device name and what 5 a toast text. States 0 and 1 choose
 * between reporting a dropped link, retrying, reopening a direct connection or giving up, using
 * the static flags autoMode, bluetoothPending, directMode and retryConnect; state 2 marks a
 * connect in progress and state 3 brings the session up. States 0, 1 and 3 end with updateUi,
 * while state 2 and unknown states return without it.
 */
package com.ixtario;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

class MainHandler extends Handler {
    final MainActivity activity;

    MainHandler(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    public void handleMessage(Message message) {
        switch (message.what) {
            default:
                return;
            case 1:
                if (MainActivity.debugLog) {
                    Log.i("MainActivity", "MESSAGE_STATE_CHANGE: " + message.arg1);
                }
                switch (message.arg1) {
                    default:
                        return;
                    case 0:
                    case 1:
                        // A dropped or listening link is never busy, whichever branch follows.
                        MainActivity.linkBusy = false;
                        // autoMode set with bluetoothPending clear is what case 4 leaves after a
                        // connect, so this branch handles a link that was up and has ended.
                        if (MainActivity.autoMode & !MainActivity.bluetoothPending) {
                            LedBar.setActive(false);
                            this.activity.closeLink(false);
                            try {
                                // The one-second sleep runs on the handler's own thread, before
                                // the toast and the retry.
                                Thread.sleep(1000L);
                            } catch (InterruptedException e) {
                                if (MainActivity.debugLog)
                                    Log.e("MainActivity", Log.getStackTraceString(e));
                            }
                            this.activity.showToast(this.activity.getText(R.string.connection_terminated).toString(), Boolean.TRUE);
                            this.activity.retryConnection();
                        } else if (!MainActivity.bluetoothPending) {
                            // Neither pending nor a dropped auto link: nothing is left to do but
                            // the updateUi after the switch.
                            break;
                        } else if (MainActivity.directMode) {
                            if (MainActivity.activeModel == 20) {
                                this.activity.closeLink(true);
                            } else {
                                this.activity.openConnection(null);
                            }
                        } else if (this.activity.activeDevice == null) {
                            LedBar.setActive(false);
                            MainActivity.bluetoothPending = false;
                            this.activity.updateUi();
                            FtdiModeControl.readerRunning = false;
                            MainActivity.updateStatus(7, "");
                            this.activity.showToast(this.activity.getText(R.string.unable_connect).toString(), Boolean.TRUE);
                        } else {
                            // connectionFailed clears retryConnect before posting state 1, so
                            // after a failed attempt activeDevice is cleared before the retry;
                            // state 2 sets retryConnect again. Since connectionFailed and start
                            // each post state 1, this state case can run twice per failure.
                            if (!MainActivity.retryConnect) {
                                this.activity.activeDevice = null;
                            }
                            this.activity.retryConnection();
                        }
                        break;
                    case 2:
                        // Connecting: the LED blinks at level 3, the ECU mode is cleared and both
                        // pending and retry flags are set; the return skips updateUi.
                        LedBar.setBlinking(true);
                        EcuSession.setMode(EcuMode.MODE_NULL);
                        LedBar.setLevel(3);
                        MainActivity.bluetoothPending = true;
                        MainActivity.retryConnect = true;
                        return;
                    case 3:
                        MainActivity.updateStatus(6, "");
                        MainActivity.linkBusy = false;
                        LedBar.setLevel(0);
                        // The device and model chosen for this attempt become the active ones only
                        // once connected.
                        this.activity.activeDevice = this.activity.lastDevice;
                        MainActivity.activeModel = MainActivity.selectedModel;
                        MainActivity.updateStatus(5, MainActivity.statusText);
                        EcuSession.setMode(EcuMode.MODE_NULL);
                        FtdiModeControl.setTimeout(8);
                        // Auto-start is skipped once autoStartDone is set, and when it runs it
                        // runs before the reader starts.
                        if ((MainActivity.autoStart) && (!MainActivity.autoStartDone)) {
                            this.activity.runAutoStart();
                        }
                        // The session tick starts: its first pass runs the adapter init.
                        MainActivity.ftdiControl.startReader();
                        // An armed log starts with the link, as over USB.
                        if (MainActivity.csvLogEnabled && !MainActivity.dataReady)
                            this.activity.startLogSession();
                        // linkReady is set last.
                        MainActivity.linkReady = true;
                        break;
                }
                // Reached by states 0, 1 and 3 through break; the returns in state 2 and default
                // skip it.
                activity.updateUi();
                break;
            case 2:
                try {
                    // Any exception from handleResponse is swallowed, and logged only in debug, so bad
                    // data never stops the handler.
                    this.activity.handleResponse(message.obj.toString());
                } catch (Exception e) {
                    if (MainActivity.debugLog)
                        Log.e("MainActivity", Log.getStackTraceString(e));
                }
                break;
            case 4:
                // BluetoothService sends this before state 3, so autoMode is already true when
                // case 3 runs.
                MainActivity.autoMode = true;
                MainActivity.bluetoothPending = false;
                // The name is read from the Bundle key "device_name" that
                // BluetoothService.connected writes.
                String deviceName = message.getData().getString("device_name");
                this.activity.showToast(this.activity.getText(R.string.connected_to).toString() + " " + deviceName, Boolean.TRUE);
                break;
            case 5:
                // The toast text comes from the Bundle key "toast".
                this.activity.showToast(message.getData().getString("toast"), Boolean.TRUE);
                break;
        }
    }
}

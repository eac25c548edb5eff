/*
 * Follows the USB cable through three broadcasts: attach, detach and the answer to the app's
 * permission request. Attaching resets the open and permission flags and refreshes the USB views.
 * Detaching clears the device count and the USB, permission and auto-mode flags, and ends a
 * connection that ran over USB. A granted permission opens the device, can carry on a connection
 * asked for before it, and can start a session automatically; a denial turns auto start off. The
 * permission broadcast has to come before any of this, since openUsbDevice only runs after it.
 */
package com.ixtario;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.util.Log;

class UsbPermissionReceiver extends BroadcastReceiver {
    final MainActivity activity;
    UsbPermissionReceiver(final MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The device extra is checked only for attach and detach; for a null device those branches
        // only log.
        UsbDevice device = intent.getParcelableExtra("device");
        if ("android.hardware.usb.action.USB_DEVICE_ATTACHED".equals(action)) {
            synchronized (this) {
                if (device != null) {
                    MainActivity.usbOpened = false;
                    this.activity.handleUsbAttached();
                    if (MainActivity.debugLog) {
                        Log.i("FragL", "ATTACHED...");
                    }
                    // A newly attached device starts without permission, so a new grant must
                    // arrive before openUsbDevice runs again.
                    this.activity.usbPermitted = false;
                    this.activity.updateUsbUi();
                } else if (MainActivity.debugLog) {
                    Log.i("FragL", "USB device is not initialized");
                }
            }
        } else if ("android.hardware.usb.action.USB_DEVICE_DETACHED".equals(action)) {
            if (device != null) {
                if (MainActivity.debugLog) {
                    Log.i("FragL", "DETACHED...");
                }
                // A count of -1 keeps the automatic startSession below from running until the
                // count is positive again.
                FtdiModeControl.deviceCount = -1;
                MainActivity.usbActive = false;
                this.activity.usbPermitted = false;
                MainActivity.autoMode = false;
                // Only a connection over USB is ended here; with btConnected set the Bluetooth
                // link keeps running.
                if (MainActivity.connected & !MainActivity.btConnected) {
                    this.activity.setConnected(false);
                    this.activity.showAlert(null, null, null, R.string.connection_lost, 2, 2, 8);
                }
            } else if (MainActivity.debugLog) {
                Log.i("FragL", "USB device is not initialized");
            }
        }
        // Handled even after the checks above, since one action string can match only one of the
        // branches.
        if ("com.ixtario.USB_PERMISSION".equals(action)) {
            synchronized (this) {
                if (intent.getBooleanExtra("permission", false)) {
                    // A grant with no usbDevice stored changes nothing except the views refreshed
                    // at the end.
                    if (this.activity.usbDevice != null) {
                        this.activity.openUsbDevice();
                        this.activity.usbPermitted = true;
                        this.activity.onUsbOpened();
                        if (MainActivity.reconnectRequested | MainActivity.connectRequested) {
                            // Both request flags are cleared before connecting, so a later
                            // permission broadcast does not connect again.
                            MainActivity.connectRequested = false;
                            MainActivity.reconnectRequested = false;
                            // the cable is open to the app now: the connection asked for goes on over it
                            this.activity.connectDevice();
                        }
                        // A session starts on its own only when autoStart is set and at least one
                        // device has been counted.
                        if (MainActivity.autoStart && FtdiModeControl.deviceCount > 0) {
                            this.activity.startSession();
                        }
                    }
                } else {
                    this.activity.usbPermitted = false;
                    // Turning autoStart off on denial stops any later grant from starting a
                    // session without a new request.
                    MainActivity.autoStart = false;
                    Log.d("ERROR", "permission denied for device " + this.activity.usbDevice);
                }
            }
            // The USB views are refreshed after every permission answer, whether it was a grant or
            // a denial.
            this.activity.updateUsbUi();
        }
    }
}

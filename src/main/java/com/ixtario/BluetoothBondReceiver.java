/*
 * Watches Bluetooth bond-state broadcasts while a Bluetooth link is marked up and tells the
 * activity when its own device finishes bonding or loses its bond.
 */
package com.ixtario;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class BluetoothBondReceiver extends BroadcastReceiver {
    final MainActivity activity;

    BluetoothBondReceiver(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The address is compared with activity.deviceAddress below, so bond changes of any other
        // device are ignored.
        String deviceAddress = ((BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE")).getAddress();
        if ("android.bluetooth.device.action.BOND_STATE_CHANGED".equals(action) && MainActivity.btConnected) {
            // Integer.MIN_VALUE as the default means a missing extra matches no bond state, and
            // the broadcast then does nothing.
            int bondState = intent.getIntExtra("android.bluetooth.device.extra.BOND_STATE", Integer.MIN_VALUE);
            int previousState = intent.getIntExtra("android.bluetooth.device.extra.PREVIOUS_BOND_STATE", Integer.MIN_VALUE);
            // Only the move from bonding to bonded counts, and only after a bond was requested
            // through bondRequested.
            if (bondState == BluetoothDevice.BOND_BONDED && previousState == BluetoothDevice.BOND_BONDING) {
                if (MainActivity.bondRequested && deviceAddress.equals(this.activity.deviceAddress)) {
                    this.activity.onDeviceBonded(null);
                }
            } else if (bondState == BluetoothDevice.BOND_NONE && previousState == BluetoothDevice.BOND_BONDED && MainActivity.connected && deviceAddress.equals(this.activity.deviceAddress)) {
                this.activity.onBondLost(false);
            }
        }
    }
}

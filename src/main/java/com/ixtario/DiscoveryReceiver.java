/*
 * Receives Bluetooth discovery broadcasts for DeviceListActivity. Each found device that is not
 * already bonded is added to the list as name, newline, address. Discovery start shows the
 * progress view and a scanning status. Discovery end hides it, shows the selection prompt, and
 * adds a none-found entry if the list is still empty.
 */
package com.ixtario;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

class DiscoveryReceiver extends BroadcastReceiver {
	final DeviceListActivity deviceActivity;

	DiscoveryReceiver(DeviceListActivity deviceActivity) {
		this.deviceActivity = deviceActivity;
	}

	@SuppressLint("MissingPermission")
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (BluetoothDevice.ACTION_FOUND.equals(action)) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Bonded devices are skipped here, so this list only gains unbonded devices.
			if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
				// DeviceItemClickListener reads this layout back, taking the last 17 characters as
				// the address.
				this.deviceActivity.deviceAdapter.add(device.getName() + "\n" + device.getAddress());
				return;
			}
			return;
		}
		if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
			this.deviceActivity.setProgressBarIndeterminateVisibility(true);
			this.deviceActivity.progressView.setVisibility(View.VISIBLE);
			this.deviceActivity.statusView.setText(R.string.scanning);
			return;
		}
		if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
			this.deviceActivity.setProgressBarIndeterminateVisibility(false);
			this.deviceActivity.progressView.setVisibility(View.INVISIBLE);
			this.deviceActivity.statusView.setText(R.string.select_device);
			// The placeholder row is added only when nothing at all was listed, so an empty list
			// still shows text.
			if (this.deviceActivity.deviceAdapter.getCount() == 0) {
				this.deviceActivity.deviceAdapter.add(this.deviceActivity.getResources().getText(R.string.none_found).toString());
			}
		}
	}
}

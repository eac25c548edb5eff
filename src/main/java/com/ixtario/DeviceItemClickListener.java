/*
 * Handles a tap in the device list: stops discovery, takes a Bluetooth address from the end of the
 * row text, and returns it with the list's tag through setResult before closing
 * DeviceListActivity.
 */
package com.ixtario;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

class DeviceItemClickListener implements AdapterView.OnItemClickListener {
	final DeviceListActivity activity;

	DeviceItemClickListener(DeviceListActivity activity) {
		this.activity = activity;
	}

	@SuppressLint("MissingPermission")
	@Override
	public void onItemClick(AdapterView av, View v, int position, long id) {
		activity.bluetoothAdapter.cancelDiscovery();
		// The AdapterView's tag must be an Integer; it is passed back as EXTRA_CONNECT_TYPE.
		int paired = (Integer) av.getTag();
		String info = ((TextView) v).getText().toString();
		String address = null;
		// Rows hold a name, a newline and an address. The last 17 characters count as an address
		// only if dropping colons leaves 12, as with "AA:BB:CC:DD:EE:FF". Text of 17 characters or
		// fewer, or any other tail, gives a null address extra.
		if (info.length() > 17) {
			String tail = info.substring(info.length() - 17);
			if ((tail.contains(":") ? tail.replaceAll(":", "") : tail).length() == 12) {
				address = tail;
			}
		}
		Intent intent = new Intent();
		intent.putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, address);
		intent.putExtra(DeviceListActivity.EXTRA_CONNECT_TYPE, paired);
		activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();
	}
}

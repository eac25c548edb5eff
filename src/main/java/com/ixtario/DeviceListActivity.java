/*
 * Activity listing Bluetooth devices in two lists: bonded ones, filled once in onCreate, and
 * devices found by discovery, which startScan begins after emptying deviceAdapter.
 * DiscoveryReceiver is registered in onCreate for found, started and finished events and
 * unregistered in onDestroy, which also cancels any running discovery. Both lists share one click
 * listener type, and the list tags 0 and 1 tell it which list was tapped. Fields are
 * package-visible, so the receiver and listeners in the package can reach the adapter, the
 * progress view and the status view.
 */
package com.ixtario;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Bluetooth adapter picker: bonded devices (tag 0, connect) and devices found by a scan (tag 1,
 * bond first). The pick goes back to MainActivity as EXTRA_DEVICE_ADDRESS and EXTRA_CONNECT_TYPE.
 */
public class DeviceListActivity extends Activity {
	/**
	 * Intent extra keys the caller reads from the result.
	 */
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";
	public static final String EXTRA_CONNECT_TYPE = "device_paired";

	BluetoothAdapter bluetoothAdapter;
	ArrayAdapter<String> deviceAdapter;
	View progressView;
	TextView statusView;
	/**
	 * Built with this activity before onCreate runs, so the same instance is registered and later
	 * unregistered.
	 */
	private final DiscoveryReceiver receiver = new DiscoveryReceiver(this);

	@SuppressLint("MissingPermission")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.device_list);
		// Back without a pick answers RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED);

		// The scan button's listener gets this activity.
		findViewById(R.id.button_scan).setOnClickListener(new DeviceListHideClickListener(this));
		progressView = findViewById(R.id.scan_progress);
		statusView = findViewById(R.id.scan_status);

		ArrayAdapter<String> pairedAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		deviceAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView pairedList = findViewById(R.id.paired_devices);
		// The tag is read back on a tap, so the two lists can share one listener type.
		pairedList.setTag(0);
		pairedList.setAdapter(pairedAdapter);
		pairedList.setOnItemClickListener(new DeviceItemClickListener(this));
		ListView newList = findViewById(R.id.new_devices);
		newList.setTag(1);
		newList.setAdapter(deviceAdapter);
		newList.setOnItemClickListener(new DeviceItemClickListener(this));

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(receiver, filter);

		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Rows read "name\naddress", so DeviceItemClickListener finds the address in the last 17
		// characters.
		for (BluetoothDevice device : bluetoothAdapter.getBondedDevices())
			pairedAdapter.add(device.getName() + "\n" + device.getAddress());
		// With no bonded devices the list shows a single placeholder row instead of staying empty.
		if (pairedAdapter.getCount() == 0)
			pairedAdapter.add(getText(R.string.none_found).toString());
	}

	@SuppressLint("MissingPermission")
	void startScan() {
		// Cleared so that only devices from this scan are listed.
		deviceAdapter.clear();
		// A running discovery is cancelled first, so the new scan starts from scratch.
		if (bluetoothAdapter.isDiscovering())
			bluetoothAdapter.cancelDiscovery();
		bluetoothAdapter.startDiscovery();
	}

	@SuppressLint("MissingPermission")
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Discovery keeps running after the activity unless it is cancelled.
		if (bluetoothAdapter != null)
			bluetoothAdapter.cancelDiscovery();
		// Pairs with registerReceiver in onCreate; without it the receiver would leak.
		unregisterReceiver(receiver);
	}
}

/*
 * Drives MainActivity through its start and connection paths: the agreement on a first start, a
 * Bluetooth adapter from Harness.plugAdapter, and an FTDI cable registered with the USB manager.
 * Each test reads its results from the UI (menu title, gauge target, toasts, dialogs) and from
 * static flags such as MainActivity.autoMode, LedBar.ledEnabled and EcuSession.mode. Time passes
 * only through Harness.run, so every wait is a loop of short runs with a limit.
 */
package com.ixtario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import com.ixtario.stub.EcuSimulator;
import com.ixtario.stub.ElmAdapter;
import com.ixtario.stub.KLineBus;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The start, connecting over Bluetooth and over the USB FTDI cable. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class ConnectionTest {
	/**
	 * JUnit runs this after every test, whether it passed or failed; the USB tests also call
	 * Harness.newProcess at their start.
	 */
	@After
	public void unplug() {
		Harness.newProcess();
	}

	/**
	 * Builds a fresh activity on each call, taken through setup and made visible; any agreement it
	 * shows is left to the caller.
	 */
	static MainActivity launch() {
		return Robolectric.buildActivity(MainActivity.class).setup().visible().get();
	}

	/**
	 * The menu item's view is found through the window's decor view. Its text is the connect or
	 * disconnect string, which tells whether a link is up.
	 */
	static String connectTitle(MainActivity activity) {
		return ((TextView) activity.getWindow().getDecorView().findViewById(R.id.menu_connect)).getText().toString();
	}

	static float shownRpm(MainActivity activity) {
		GaugeRpm gauge = activity.findViewById(R.id.GaugeRpm);
		// Entry 0 of the gauge's targetValues array, read by reflection; the tests compare it,
		// within 1, with the rpm the simulated ECU reports.
		return ((float[]) ReflectionHelpers.getField(gauge, "targetValues"))[0];
	}

	// The K-line session starts on the link's timer tick (a couple of seconds): waits for live data.
	static void runUntilLive(double seconds) throws InterruptedException {
		// Steps of 0.2 s until live data is on and the session reads sensors, or until the limit
		// passes: 8 s allows 40 steps. The extra 0.5 s runs whether or not the condition ever
		// held.
		for (double t = 0; t < seconds && !(MainActivity.liveData && EcuSession.mode == EcuMode.MODE_READ_SENSORS); t += 0.2)
			Harness.run(0.2);
		Harness.run(0.5);
	}

	// The stand-in's data file with one live value changed, so the gauges show what it reports.
	static String dataWith(String key, String value) throws IOException {
		File file = File.createTempFile("ecu", ".properties");
		file.deleteOnExit();
		String text = new String(Files.readAllBytes(Paths.get(EcuSimulator.DEFAULT_DATA)));
		// (?m) makes ^ and $ match at each line, so only the key's own line is replaced, for
		// example with "engine.live.30=3400,2". The key is used as a regex, so its dots match any
		// character, and a key that is not in the file leaves the text unchanged. The copy is
		// removed when the JVM exits.
		Files.write(file.toPath(), text.replaceAll("(?m)^" + key + "=.*$", key + "=" + value).getBytes());
		return file.getPath();
	}

	@Test
	public void startShowsDashboardAndAgreementOncePerVersion() throws Exception {
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup().visible();
		MainActivity activity = first.get();
		for (int id : new int[] { R.id.GaugeSpeed, R.id.GaugeRpm, R.id.StatusBar, R.id.LedBar })
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		// Right after launch the agreement is the latest dialog, and its title starts with the app
		// name and " v".
		AlertDialog agreement = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(agreement.isShowing());
		assertTrue(shadowOf(agreement).getTitle().toString().startsWith(activity.getText(R.string.app_name) + " v"));
		agreement.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Harness.allow(activity);
		// the phone keeps the state as the app goes to the background; the next start has no agreement
		first.pause().saveInstanceState(new Bundle()).stop();
		// Clearing the shadow's record means the assertNull below shows that the second launch
		// opened no dialog, rather than finding the first one again.
		ShadowAlertDialog.reset();
		MainActivity second = launch();
		Harness.run(0.2);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(View.VISIBLE, second.findViewById(R.id.GaugeRpm).getVisibility());
	}

	@Test
	public void agreementRefusedEndsTheApp() throws Exception {
		MainActivity activity = launch();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Harness.run(0.2);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void connectsOverBluetoothAndTheGaugesShowTheEcu() throws Exception {
		// The simulated ECU reports 3400 for engine.live.30, and the rpm gauge is checked against
		// that value below.
		Harness.plugAdapter(dataWith("engine.live.30", "3400,2"));
		// installed from the store: the record icon's hold switches the data log
		RuntimeEnvironment.getApplication().getPackageManager().setInstallerPackageName("com.ixtario", "com.android.vending");
		MainActivity activity = launch();
		// Harness.connect picks the adapter from the device list as a user would. After it come
		// the toast naming the device, the disconnect title, the LEDs on and sensor mode.
		Harness.connect(activity);
		assertTrue(ShadowToast.showedToast(activity.getText(R.string.connected_to) + " OBDII"));
		assertEquals(activity.getText(R.string.disconnect), connectTitle(activity));
		assertTrue(LedBar.ledEnabled);
		assertEquals(EcuMode.MODE_READ_SENSORS, EcuSession.mode);
		assertEquals(3400f, shownRpm(activity), 1f);
		// the picked adapter is kept: after a disconnect, connect goes to it without the list
		shadowOf(activity).clickMenuItem(R.id.menu_connect);
		// Pressing the menu item while linked disconnects: the title returns to connect, the LEDs
		// go off and the Bluetooth service reports state 0.
		Harness.run(0.5);
		assertEquals(activity.getText(R.string.connect), connectTitle(activity));
		assertFalse(LedBar.ledEnabled);
		assertEquals(0, activity.bluetoothService.getState());
		// logging switched on while unlinked starts its log with the link
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 10000, 10000);
		LiveDataTest.touch(activity, 0.05f, 0.96f, 0.05f, 0.96f, 1.2);
		Harness.powerAdapter((String) null);
		shadowOf(activity).clickMenuItem(R.id.menu_connect);
		Harness.run(2);
		// No device list was started, so this connect went straight to the kept adapter.
		assertNull(shadowOf(activity).peekNextStartedActivityForResult());
		assertEquals(activity.getText(R.string.disconnect), connectTitle(activity));
		assertTrue(MainActivity.csvLogEnabled && MainActivity.logOn);
		// after that session, an adapter that does not answer is reported as no ECU found
		shadowOf(activity).clickMenuItem(R.id.menu_connect);
		Harness.run(0.5);
		// The chained stop() ends the adapter that powerAdapter returned, so the next connect
		// meets one that does not answer.
		Harness.powerAdapter((String) null).stop();
		shadowOf(activity).clickMenuItem(R.id.menu_connect);
		String noEcu = TuneTest.message(EcuResultCode.ERR_NO_ECU).trim();
		// Waits up to 200 steps of 0.2 s, 40 s in all, for the no-ECU message; the assert after
		// the loop reports a timeout.
		for (int i = 0; i < 200 && !noEcu.equals(shownMessage()); i++)
			Harness.run(0.2);
		assertEquals(noEcu, shownMessage());
	}

	static String shownMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()).trim() : "";
	}

	@Test
	public void aLostLinkIsReported() throws Exception {
		Harness.plugAdapter(null);
		MainActivity activity = launch();
		ElmAdapter elm = Harness.lastAdapter;
		Harness.connect(activity);
		// The simulated adapter is stopped once the link is up, and the lost-link toast must
		// appear within 30 steps of 0.2 s, that is 6 s.
		elm.stop();
		String lost = activity.getText(R.string.connection_terminated).toString();
		for (int i = 0; i < 30 && !ShadowToast.showedToast(lost); i++)
			Harness.run(0.2);
		assertTrue(ShadowToast.showedToast(lost));
	}

	@Test
	public void bluetoothOffIsAskedOnAndACancelledListConnectsNothing() throws Exception {
		Harness.plugAdapter(null);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(false);
		MainActivity activity = launch();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Harness.allow(activity);
		shadowOf(activity).clickMenuItem(R.id.menu_connect);
		ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
		shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
		assertEquals(activity.getText(R.string.bt_not_enabled), ShadowToast.getTextOfLatestToast());
		// asked again, the user turns it on: the device list follows; leaving it connects nothing
		shadowOf(activity).clickMenuItem(R.id.menu_connect);
		ask = shadowOf(activity).getNextStartedActivityForResult();
		// The adapter is switched on before the OK result arrives, so the app finds it enabled
		// when it handles the result.
		shadowOf(adapter).setEnabled(true);
		shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, null);
		Harness.allow(activity);
		ShadowActivity.IntentForResult list = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(DeviceListActivity.class.getName(), list.intent.getComponent().getClassName());
		shadowOf(activity).receiveResult(list.intent, Activity.RESULT_CANCELED, null);
		Harness.run(0.5);
		assertFalse(LedBar.ledEnabled);
		assertFalse(MainActivity.autoMode);
		assertEquals(activity.getText(R.string.connect), connectTitle(activity));
	}

	@Test
	public void anAdapterThatDoesNotAnswerOrNoBluetoothIsReported() throws Exception {
		Harness.plugAdapter(null);
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Harness.ADAPTER);
		// the adapter does not take the connection: its socket refuses
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		shadowOf(socket).setConnectException(new IOException("no answer"));
		socket.close();
		MainActivity activity = launch();
		Harness.connect(activity);
		assertTrue(ShadowToast.showedToast(activity.getText(R.string.unable_connect).toString()));
		assertFalse(MainActivity.autoMode);
		assertFalse(LedBar.ledEnabled);
		// a phone without Bluetooth
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		ShadowAlertDialog.reset();
		MainActivity other = launch();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Harness.allow(other);
		shadowOf(other).clickMenuItem(R.id.menu_connect);
		Harness.run(0.2);
		assertEquals(other.getText(R.string.bt_not_available), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().trim());
	}
	// The stand-in ECU's FTDI K-line cable as the phone lists it (FTDI vendor id 0x0403).
	static UsbDevice plugCable(KLineBus bus) throws Exception {
		// D2xxManager.attach binds this description to the bus. The shadow UsbManager lists the
		// device with permission not granted (false), so the app has to ask for it.
		com.ftdi.j2xx.D2xxManager.attach("FT232R USB UART", bus);
		UsbDevice usb = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 0x6001, 0, 0, 0, "FTDI",
				"FT232R USB UART", "1.0", new UsbConfiguration[0], "A1", false, false, false, false, false)
				.build(new android.hardware.usb.IUsbSerialReader.Default());
		UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		shadowOf(manager).addOrUpdateUsbDevice(usb, false);
		return usb;
	}

	@Test
	public void connectsOverTheUsbCableWhenItIsPluggedIn() throws Exception {
		Harness.newProcess();
		MainActivity activity = launch();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Harness.allow(activity);
		UsbDevice usb = plugCable(new KLineBus(EcuSimulator.load(dataWith("engine.live.30", "2750,2"))));
		// The attach broadcast carries the device as EXTRA_DEVICE; the permission answers below
		// use the app's own action, "com.ixtario.USB_PERMISSION".
		activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, usb));
		Harness.run(0.2);
		// the app asks for the cable; refused, nothing opens; allowed, it opens and the session starts
		activity.sendBroadcast(new Intent("com.ixtario.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, usb)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
		Harness.run(0.2);
		assertFalse(MainActivity.autoMode);
		activity.sendBroadcast(new Intent("com.ixtario.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, usb)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		// Allows up to 8 s for live data over the cable. btConnected stays false, so the link is
		// the cable's, and the gauge shows the 2750 set in the data.
		runUntilLive(8);
		assertTrue(MainActivity.autoMode);
		assertFalse(MainActivity.btConnected);
		assertEquals(EcuMode.MODE_READ_SENSORS, EcuSession.mode);
		assertEquals(2750f, shownRpm(activity), 1f);
		assertEquals(activity.getText(R.string.disconnect), connectTitle(activity));
		// pulling the cable out is reported
		activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, usb));
		Harness.run(0.2);
		assertFalse(MainActivity.autoMode);
		assertEquals(activity.getText(R.string.connection_lost),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().trim());
	}

	@Test
	public void aCablePluggedBeforeTheStartConnectsFromTheMenu() throws Exception {
		Harness.newProcess();
		// Plugged in before launch, with the default data. Connecting from the menu opens no
		// device list, and the default data shows 1250 rpm.
		plugCable(new KLineBus(EcuSimulator.load(null)));
		MainActivity activity = launch();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Harness.allow(activity);
		shadowOf(activity).clickMenuItem(R.id.menu_connect);
		runUntilLive(8);
		assertNull(shadowOf(activity).peekNextStartedActivityForResult());
		assertTrue(MainActivity.autoMode);
		assertEquals(EcuMode.MODE_READ_SENSORS, EcuSession.mode);
		assertEquals(1250f, shownRpm(activity), 1f);
	}
}

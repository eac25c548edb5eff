/*
 * Sets up the host side for Robolectric tests and drives the app the way a user would.
 * powerAdapter makes Bluetooth a powered radio with one bonded device and starts an ElmAdapter on
 * that device's RFCOMM socket, so the app's serial traffic is answered by an EcuSimulator.
 * newProcess stops what an earlier test left running and puts the app's link statics back to their
 * start values. plugAdapter does both, in that order. lastAdapter and lastLinked carry over
 * between tests so the next reset can stop them. run paces the main looper to the wall clock, and
 * every step here calls it after an action whose effect passes through the app's threads.
 */
package com.ixtario;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.ixtario.stub.EcuSimulator;
import com.ixtario.stub.ElmAdapter;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.UUID;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

/** What the tests and the start share: the host's part (Bluetooth, the ECU stand-in), the looper, the screen. */
class Harness {
	/**
	 * Address of the only bonded device, so the paired list always has it at row 0, the row
	 * connect picks.
	 */
	static final String ADAPTER = "00:1D:A5:00:12:34";

	/** Bluetooth on, one bonded adapter served by the ECU stand-in read from the data file. */
	static ElmAdapter plugAdapter(String dataFile) throws Exception {
		// Reset first, so the new adapter is not stopped and no old link writes into its socket.
		newProcess();
		return powerAdapter(dataFile);
	}

	/** The adapter powered anew in the same run: a closed link leaves the host's one socket closed. */
	static ElmAdapter powerAdapter(String dataFile) throws Exception {
		return powerAdapter(EcuSimulator.load(dataFile));
	}

	/** The same, served by the given stand-in model, so that a test can look at its state. */
	static ElmAdapter powerAdapter(EcuSimulator ecu) throws Exception {
		// Only one adapter serves at a time; the previous one is stopped so its threads stop
		// answering on the socket of the earlier link.
		if (lastAdapter != null)
			lastAdapter.stop();
		// Clears the shadow device state, so the socket made below belongs to a fresh device and
		// not to the one a closed link left closed.
		ShadowBluetoothDevice.reset();
		// Granted up front on the host; permission dialogs the app still raises are answered by
		// allow.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// State and enabled flag are both set so that getState and isEnabled agree the radio is
		// on.
		shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(ADAPTER);
		shadowOf(device).setName("OBDII");
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		// Exactly one bonded device, so the app's paired list and its direct connect to a known
		// adapter both find this one.
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		// The standard serial-port service UUID.
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(
				UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		ElmAdapter elm = new ElmAdapter(ecu);
		elm.start(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
		// Remembered so the next powerAdapter or newProcess can stop it.
		return lastAdapter = elm;
	}

	static ElmAdapter lastAdapter;
	static MainActivity lastLinked;

	/**
	 * A phone starts the app in a new process; here the JVM goes on, so the link of an earlier
	 * test ends and the link statics start as a new process has them.
	 */
	static void newProcess() {
		// Only an activity that connect recorded and that made a service has link threads to end.
		if (lastLinked != null && lastLinked.bluetoothService != null) {
			// what the old link's threads still report (a retry, a failed connect) reaches no one
			ReflectionHelpers.setField(lastLinked.bluetoothService, "handler", new Handler(Looper.getMainLooper()));
			// Stopped after the swap, so messages posted while stopping are dropped as well.
			lastLinked.bluetoothService.stop();
		}
		if (lastAdapter != null)
			lastAdapter.stop();
		lastLinked = null;
		com.ftdi.j2xx.D2xxManager.detachAll();
		// Every static below must match its declared start value in the app, for example
		// deviceCount at -1 and not 0; a field added there needs a line here.
		MainActivity.autoMode = MainActivity.bluetoothPending = MainActivity.linkReady = false;
		MainActivity.retryConnect = false;
		FtdiModeControl.readerStarted = FtdiModeControl.readerRunning = false;
		FtdiModeControl.stepCount = FtdiModeControl.protocolIndex = FtdiModeControl.tickCount = 0;
		FtdiModeControl.deviceCount = -1;
		FtdiModeControl.ftDevice = null;
		FtdiModeControl.usbReady = FtdiModeControl.obdLinkMode = false;
		FtdiModeControl.failCount = FtdiModeControl.initCount = FtdiModeControl.modeCount = 0;
		FtdiModeControl.retryCount = FtdiModeControl.waitCount = 0;
		EcuSession.fastInit = EcuSession.fastInitAlt = false;
		EcuSession.mode = EcuSession.currentMode = EcuMode.MODE_NULL;
		EcuSession.identified = EcuSession.sentSinceReply = MainActivity.liveData = false;
	}

	/**
	 * Runs the main looper for the given time while the app's own threads run for real; it turns
	 * every few ms, so messages from those threads are handled about when a phone would.
	 */
	static void run(double seconds) throws InterruptedException {
		// Paced by the real clock: run(0.2) is about 40 turns of 5 ms. The cast truncates to whole
		// milliseconds.
		long last = System.currentTimeMillis(), end = last + (long) (seconds * 1000);
		while (last < end) {
			Thread.sleep(5);
			long now = System.currentTimeMillis();
			// Idles by the real time elapsed, not by 5 ms, since sleep can overshoot; the looper
			// clock then tracks the threads and delayed posts fire on time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
		}
	}

	/**
	 * Connects as a user would: accepts the agreement if it is up, picks the connect item, allows
	 * location access when asked, and picks the bonded adapter in the device list. Returns with the
	 * link up and the ECU's live values flowing.
	 */
	static void connect(MainActivity activity) throws Exception {
		// Recorded so newProcess can stop this link.
		lastLinked = activity;
		AlertDialog agreement = ShadowAlertDialog.getLatestAlertDialog();
		// The agreement may already have been accepted by the test's own start, in which case it
		// is no longer showing.
		if (agreement != null && agreement.isShowing()) {
			agreement.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			allow(activity);
		}
		shadowOf(activity).clickMenuItem(R.id.menu_connect);
		// Lets the menu action post its work before any permission request is looked for.
		run(0.2);
		allow(activity);
		// With the adapter of the last run bonded, the app connects without the list.
		ShadowActivity.IntentForResult next = shadowOf(activity).peekNextStartedActivityForResult();
		// Request code 2 is the device list that pickAdapter answers; row 0 is the one bonded
		// device.
		if (next != null && next.requestCode == 2)
			pickAdapter(activity, 0);
		// Two seconds for the adapter init and the first live values to arrive.
		run(2);
	}

	/**
	 * Robolectric keeps returning the last request, so this guards against answering the same one
	 * twice.
	 */
	static ShadowActivity.PermissionsRequest answered;

	/** Grants the permission the app asks for, if a request is up, as a user would. */
	static void allow(MainActivity activity) throws Exception {
		run(0.2);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (request == null || request == answered)
			return;
		answered = request;
		// An activity started with the same request code is taken off the queue, so connect's
		// later peek sees only the device list.
		ShadowActivity.IntentForResult next = shadowOf(activity).peekNextStartedActivityForResult();
		if (next != null && next.requestCode == request.requestCode)
			shadowOf(activity).getNextStartedActivityForResult();
		// Granted in the shadow package manager first, so the app's own permission check agrees
		// with the result passed in.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[request.requestedPermissions.length]);
		run(0.2);
	}

	/** Answers the device list the app started with the given row of the paired list. */
	static void pickAdapter(MainActivity activity, int row) throws Exception {
		// Takes the started intent off the queue and builds the real list activity from it.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, started.intent).setup().get();
		ListView paired = list.findViewById(R.id.paired_devices);
		shadowOf(paired).performItemClick(row);
		// The list's item click set its result; that result is delivered to MainActivity as
		// onActivityResult.
		shadowOf(activity).receiveResult(started.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
	}

	/**
	 * Walks the view tree depth first. A view that is not VISIBLE is skipped along with its
	 * children. A TextView with text adds its text, an app view adds its class name, and other
	 * views add nothing, though their children are still walked.
	 */
	static void describe(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append("  text: ").append(((TextView) view).getText()).append('\n');
		else if (view.getClass().getName().startsWith("com.ixtario"))
			out.append("  view: ").append(view.getClass().getSimpleName()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				describe(((ViewGroup) view).getChildAt(i), out);
	}

	static String screen(MainActivity activity, String png) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Sized from the laid-out decor view; the activity must be laid out, since a zero width or
		// height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		StringBuilder text = new StringBuilder("title: " + activity.getActionBar().getTitle() + "\n");
		describe(root, text);
		// Only a dialog still showing is listed, after the window's own views.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			text.append("dialog: ").append(shadowOf(dialog).getTitle()).append('\n');
			describe(dialog.getWindow().getDecorView(), text);
		}
		return text.toString();
	}

}

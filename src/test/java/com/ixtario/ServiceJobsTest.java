/*
 * These tests drive the app under Robolectric against a simulated ECU behind a powered adapter,
 * through the dialogs of actuator tests, resets, CO and CGI trims, service interval, TPMS and
 * quick shifter. Each test checks both the text on screen and what the simulator recorded: the
 * active test, the routines run, the bytes written and the service and TPMS fields. Every test
 * starts with connect, which clears the static session state, powers the adapter, starts
 * MainActivity and waits until the session has identified the ECU. The dialog, message, press and
 * pick helpers always act on the latest alert dialog, so every step depends on the dialogs opening
 * in the order the test expects. unplug tears the activity down before it stops the adapter.
 */
package com.ixtario;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.SeekBar;
import android.widget.TextView;
import com.ixtario.stub.EcuSimulator;
import com.ixtario.stub.ElmAdapter;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Tests and adjustments, service reset, TPMS, quick shifter and banner. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class ServiceJobsTest {
	/**
	 * Kept so assertions can read the simulator's engine values, recorded tests and routines, and
	 * service and TPMS fields.
	 */
	EcuSimulator ecu;
	/**
	 * Kept so unplug can stop the adapter after the activity has gone.
	 */
	ElmAdapter elm;
	/**
	 * Kept for the teardown of the activity's lifecycle in unplug.
	 */
	ActivityController<MainActivity> app;

	/** Harness.plugAdapter, keeping the stand-in's model; extra data lines override the default file. */
	MainActivity connect(boolean store, String... extra) throws Exception {
		// Only with store set does the package manager report the Play store as installer;
		// quickShifterTimes is the one test that connects without it.
		if (store)
			RuntimeEnvironment.getApplication().getPackageManager().setInstallerPackageName("com.ixtario", "com.android.vending");
		// Stays null when no extra lines are given and is passed to EcuSimulator.load as is.
		String data = null;
		if (extra.length > 0) {
			File f = File.createTempFile("ecu", ".properties");
			// The file is removed only when the JVM exits, not at the end of the test.
			f.deleteOnExit();
			String text = new String(Files.readAllBytes(new File(EcuSimulator.DEFAULT_DATA).toPath()));
			// The extra lines come after the whole default text. For example, connect(true,
			// "engine.ident.97=\"SAGEM ENGINE\"") writes the default file, a newline, that line
			// and a final newline.
			Files.write(f.toPath(), (text + "\n" + String.join("\n", extra) + "\n").getBytes());
			data = f.getPath();
		}
		// a new start: the session state of an earlier test (same process) is not carried over
		EcuSession.setMode(EcuMode.MODE_NULL);
		// FtdiModeControl's static counters are zeroed along with the session mode, for the same
		// reason.
		FtdiModeControl.protocolIndex = FtdiModeControl.stepCount = 0;
		elm = Harness.powerAdapter(ecu = EcuSimulator.load(data));
		// setup().visible() runs create, start and resume and attaches the window, so menu clicks
		// and dialogs work on it.
		app = Robolectric.buildActivity(MainActivity.class).setup().visible();
		MainActivity activity = app.get();
		Harness.run(1);
		Harness.connect(activity);
		// Polls at most 50 times 0.1 s, which is 5 s. If the ECU is never identified the loop just
		// ends, and the failure only shows in a later assertion.
		for (int i = 0; i < 50 && !EcuSession.identified; i++)
			Harness.run(0.1);
		Harness.run(0.5);
		return activity;
	}

	@After
	public void unplug() {
		// the app ends (its link and timer threads with it) before the adapter is unplugged
		if (app != null)
			app.pause().stop().destroy();
		// elm is still null when connect failed before powerAdapter.
		if (elm != null)
			elm.stop();
	}

	static AlertDialog dialog() {
		// Every helper below works on this dialog, so a step acts on whichever dialog opened last.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message() {
		// Trimmed because the assertions compare against bare strings.
		return shadowOf(dialog()).getMessage().toString().trim();
	}

	static void press(int button) throws Exception {
		dialog().getButton(button).performClick();
		// The 1 s wait after the click lets the next dialog or ECU reply arrive before the caller
		// asserts anything.
		Harness.run(1);
	}

	static void pick(int item) {
		// Unlike press, this does not wait: it only selects in a list before a button is pressed.
		shadowOf(dialog()).clickOnItem(item);
	}

	/** The test list (menu test from the adjustment page), then the adjust list behind Settings. */
	static void openTests(MainActivity activity) throws Exception {
		shadowOf(activity).clickMenuItem(R.id.menu_test);
		Harness.run(1);
		// The second click, after the 1 s wait, leaves the test list as the latest dialog; the
		// tests then read Fuel pump as its item 0.
		shadowOf(activity).clickMenuItem(R.id.menu_test);
		Harness.run(0.2);
	}

	static void openResets(MainActivity activity, int entry) throws Exception {
		openTests(activity);
		// Neutral opens the adjust list. Entry 0 is the TPS reset, 3 the service interval, 8 TPMS
		// and 9 the last 7SM entry.
		press(AlertDialog.BUTTON_NEUTRAL);
		pick(entry);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	// Menu test, pick the fuel pump, Run: the ECU runs the actuator, then gets it back
	@Test
	public void actuatorTestRunsOnTheEcu() throws Exception {
		// Connected with store set, because the test item depends on the store install.
		MainActivity activity = connect(true);
		openTests(activity);
		assertEquals("Fuel pump", dialog().getListView().getAdapter().getItem(0));
		// Nothing is picked, so Run starts item 0, which the ECU records as test 0x10.
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Test running", message());
		assertEquals(0x10, ecu.engine.activeTest);
		// 4 s lets the running test end: activeTest goes back to -1 and testsRun keeps only 0x10.
		Harness.run(4);
		assertEquals("Test done", message());
		assertEquals(-1, ecu.engine.activeTest);
		assertEquals(Arrays.asList(0x10), ecu.engine.testsRun());
	}

	// a test the ECU does not have is refused; without the store install the item is off
	@Test
	public void refusedTestAndStoreCheck() throws Exception {
		MainActivity activity = connect(true);
		openTests(activity);
		// Item 10 is a test the ECU refuses, so nothing is added to testsRun.
		pick(10);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("The test could not be run.", message());
		assertTrue(ecu.engine.testsRun().isEmpty());
		// Clearing the static displayFlag is enough to disable the item on a freshly built menu,
		// even in an activity connected with store set.
		MainActivity.displayFlag = false;
		Menu menu = new com.android.internal.view.menu.MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.menu_test).isEnabled());
	}

	// TPS reset from the adjust list: asked, the throttle read live; refused while it is
	// open (the app's precondition, the ECU not asked), reset by routine 05 once it is closed
	@Test
	public void tpsResetWithItsThrottlePreconditions() throws Exception {
		MainActivity activity = connect(true);
		// value returns the array the simulator answers from, so writing into it changes the live
		// throttle reading. Raw 200 counts as open; later, raw 20 shows as "7 %".
		byte[] throttle = ecu.engine.value(0x80);
		throttle[0] = (byte) 200;
		openResets(activity, 0);
		assertEquals("Reset the throttle position sensor?", message());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Close the throttle fully, then press OK.", message());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("The throttle is open. Close it fully.", message());
		// The app refuses before asking the ECU, so no routine is recorded.
		assertTrue(ecu.engine.routinesRun().isEmpty());
		throttle[0] = 20;
		// The refusal ended the dialog chain, so the list is opened again from the test menu.
		openResets(activity, 0);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("7 %", ((TextView) dialog().findViewById(R.id.test_msg)).getText().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("TPS reset done", message());
		assertEquals(Arrays.asList(0x05), ecu.engine.routinesRun());
	}

	// Sagem CO from its slider (the adjust dialog behind Settings): written with 3B 49
	@Test
	public void sagemCoAdjustment() throws Exception {
		// The extra line overrides ident 97, which brings up the Sagem CO slider.
		MainActivity activity = connect(true, "engine.ident.97=\"SAGEM ENGINE\"");
		openTests(activity);
		press(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("0.4", ((TextView) dialog().findViewById(R.id.co_value)).getText().toString());
		SeekBar co = dialog().findViewById(R.id.seek_co);
		// setProgress alone writes nothing: the listener's release call below is what sends the
		// value. Progress 20 ends as the bytes 0, 56 in value 0x49 and as 5.6 on screen.
		co.setProgress(20);
		shadowOf(co).getOnSeekBarChangeListener().onStopTrackingTouch(co);
		// 1.5 s covers the write and the read that updates co_value.
		Harness.run(1.5);
		assertArrayEquals(new byte[] { 0, 56 }, ecu.engine.value(0x49));
		assertEquals("5.6", ((TextView) dialog().findViewById(R.id.co_value)).getText().toString());
	}

	// Walbro CO and CGI in 1/128 units: written with 3B 49 and 3B 64, read back as set
	@Test
	public void walbroCoAndCgiAdjustment() throws Exception {
		MainActivity activity = connect(true, "engine.ident.97=\"WALBRO ENGINE\"");
		LiveDataTest.swipeLeft(activity); // the adjustment page: its poll enables the menu's Adjustment
		// The menu is rebuilt so that the poll's enabling of Adjustment shows in the item checked
		// next.
		activity.invalidateOptionsMenu();
		Harness.run(0.5);
		assertTrue(LiveDataTest.item(activity, "adjItem").isEnabled());
		shadowOf(activity).clickMenuItem(R.id.menu_adj);
		// The values are shown in 1/128 units. The raw 60 written below shows as 60 / 128 =
		// 0.46875, which is printed "0.469".
		assertEquals("0.031", ((TextView) dialog().findViewById(R.id.wco_value)).getText().toString());
		assertEquals("1.172", ((TextView) dialog().findViewById(R.id.wcgi_value)).getText().toString());
		SeekBar co = dialog().findViewById(R.id.seek_wco), cgi = dialog().findViewById(R.id.seek_wcgi);
		co.setProgress(60);
		Harness.run(1.5); // held: the CO trim (3D) replies come meanwhile
		shadowOf(co).getOnSeekBarChangeListener().onStopTrackingTouch(co);
		cgi.setProgress(50);
		// CGI progress 50 ends as raw 168 in value 0x64 and in the static MainActivity.ecuWcgi.
		shadowOf(cgi).getOnSeekBarChangeListener().onStopTrackingTouch(cgi);
		Harness.run(2);
		assertArrayEquals(new byte[] { 0, 60 }, ecu.engine.value(0x49));
		// The cast is needed because 168 does not fit a signed byte literal.
		assertArrayEquals(new byte[] { 0, (byte) 168 }, ecu.engine.value(0x64));
		assertEquals(168, MainActivity.ecuWcgi);
		assertEquals("0.469", ((TextView) dialog().findViewById(R.id.wco_value)).getText().toString());
	}

	// Service interval (km) set and the count restarted by the dashboard (33 32 -> B3 00)
	@Test
	public void serviceIntervalReset() throws Exception {
		MainActivity activity = connect(true);
		openResets(activity, 3);
		pick(1); // miles, then Cancel: OK on the km that the dialog shows again takes km
		press(AlertDialog.BUTTON_NEGATIVE);
		openResets(activity, 3);
		press(AlertDialog.BUTTON_POSITIVE); // km
		// The title confirms the km choice survived the cancelled miles pick.
		assertEquals("Service (km)", shadowOf(dialog()).getTitle());
		pick(1); // 5000
		press(AlertDialog.BUTTON_POSITIVE);
		Harness.run(2);
		assertEquals("Service interval done", message());
		// Interval and remaining both at 5000 show that the count was restarted.
		assertEquals(5000, ecu.serviceInterval);
		assertEquals(5000, ecu.serviceRemaining);
	}

	// TPMS settings (unit psi through the 0x704 exchange) and the wheel-sensor ids
	@Test
	public void tpmsSettingsAndSensors() throws Exception {
		MainActivity activity = connect(true, "engine.ident.97=\"IAW 7SM ENGINE\"");
		openResets(activity, 8);
		assertEquals("TPMS", shadowOf(dialog()).getTitle());
		// These are choices in one dialog, confirmed together by Positive.
		pick(0); // enabled
		pick(2); // psi
		press(AlertDialog.BUTTON_POSITIVE);
		Harness.run(3);
		// tpmsBar false is the psi unit as the ECU took it from the 0x704 exchange.
		assertFalse(ecu.tpmsBar);
		assertTrue(ecu.tpmsEnabled);
		openResets(activity, 8);
		// Neutral opens the wheel-sensor view, and 3 s lets its reads fill front_id and rear_id.
		press(AlertDialog.BUTTON_NEUTRAL); // wheel sensors
		Harness.run(3);
		assertEquals("A1B2C3", ((TextView) dialog().findViewById(R.id.front_id)).getText().toString());
		assertEquals("D4E5F6", ((TextView) dialog().findViewById(R.id.rear_id)).getText().toString());
	}

	// The 7SM adjust list holds ten entries (bits 0-7, 10 and 11); its last one runs its routine
	@Test
	public void sevenSmAdjustListRunsItsLastEntry() throws Exception {
		// The second line gives the simulator routine 4B. Entry 9 is the tenth entry, bit 11,
		// because indexes 0-7 are bits 0-7 and index 8 is bit 10.
		MainActivity activity = connect(true, "engine.ident.97=\"IAW 7SM ENGINE\"", "engine.routine.4B=0");
		openResets(activity, 9);
		Harness.run(2);
		assertEquals(Arrays.asList(0x4B), ecu.engine.routinesRun());
	}

	// TPMS switched on the dashboard of a bike on protocol 1 (flick up, then hold the icon): each
	// wheel from the 0x600 frames
	@Test
	public void tpmsOnTheDashboardShowsTheWheels() throws Exception {
		// commit writes at once, so the app starts on protocol 1 with this bike.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("Protocol", 1)
				.putString("BIKE", "Aprilia").commit();
		MainActivity activity = connect(true);
		LiveDataTest.tpmsOnTheDashboard(activity);
		assertTrue(MainActivity.tpmsMode);
		// The front wheel's targets sit in gaugeMeter and the rear's in gaugeRpm, two values each,
		// read by reflection.
		float[] front = ReflectionHelpers.getField(activity.gaugeMeter, "targetValues");
		float[] rear = ReflectionHelpers.getField(activity.gaugeRpm, "targetValues");
		assertEquals("[2.3, 29.0] [2.6, 30.0]", Arrays.toString(front) + " " + Arrays.toString(rear));
	}

	// The quick shifter times of the map read from the ECU, changed in the devices dialog
	@Test
	public void quickShifterTimes() throws Exception {
		// Connected without the store install.
		MainActivity activity = connect(false);
		shadowOf(activity).clickMenuItem(R.id.menu_read);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// one exchange per block: the looper in short steps until the read-done alert
		String done = activity.getResources().getStringArray(R.array.eMessage)[EcuResultCode.END_READ.ordinal()];
		// The loop is bounded at 160000 steps of 1 ms of looper time. Each step first parks for
		// 0.2 ms of real time so the link thread's exchanges can go on. String.valueOf turns a
		// null message into "null" rather than throwing.
		for (int i = 0; i < 160000 && !(dialog().isShowing() && String.valueOf(shadowOf(dialog()).getMessage()).contains(done)); i++) {
			LockSupport.parkNanos(200_000);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		}
		press(AlertDialog.BUTTON_POSITIVE);
		shadowOf(activity).clickMenuItem(R.id.menu_parameter);
		// Parameters, then devices, then quick shifter: each Neutral opens the next dialog.
		press(AlertDialog.BUTTON_NEUTRAL); // devices
		press(AlertDialog.BUTTON_NEUTRAL); // quick shifter
		TextView low = dialog().findViewById(R.id.lowshift_value);
		assertEquals("50", low.getText().toString());
		// The listener is called directly as a user change. Progress 4 turns the 50 read from the
		// map into 70.
		shadowOf((SeekBar) dialog().findViewById(R.id.lowshift_seek)).getOnSeekBarChangeListener()
				.onProgressChanged(dialog().findViewById(R.id.lowshift_seek), 4, true);
		assertEquals("70", low.getText().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		// Reopening the dialog shows that Positive kept 70.
		shadowOf(activity).clickMenuItem(R.id.menu_parameter);
		press(AlertDialog.BUTTON_NEUTRAL);
		press(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("70", ((TextView) dialog().findViewById(R.id.lowshift_value)).getText().toString());
	}
}

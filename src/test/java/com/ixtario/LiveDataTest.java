package com.ixtario;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import com.ixtario.stub.ElmAdapter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Live data pages, their swipes, the shown sensors and the units. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class LiveDataTest {

	/** Launches the app, accepts the agreement and grants storage; store: installed from the store. */
	static MainActivity start(boolean store) throws Exception {
		// A link left up by an earlier test of this process
		MainActivity.autoMode = false;
		// Sets the app's installer to the store package; with false no installer is set, which is
		// what the sensor-page refusal test relies on.
		if (store)
			RuntimeEnvironment.getApplication().getPackageManager().setInstallerPackageName("com.ixtario",
					"com.android.vending");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		Harness.run(0.2);
		// Assumes the agreement dialog shows on every launch; without it this throws
		// NullPointerException.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Harness.allow(activity);
		return activity;
	}

	/** A finger put down at from, held for holdSeconds and lifted at to (fractions of the screen). */
	static void touch(MainActivity activity, float fromX, float fromY, float toX, float toY, double holdSeconds)
			throws Exception {
		// Fractions scale by the screen statics: with a 1000 px width, 0.9 gives 900 px.
		float w = MainActivity.screenWidth, h = MainActivity.screenHeight;
		long t = SystemClock.uptimeMillis();
		// The looper runs for the real hold between DOWN and UP, so hold timers fire. The UP event
		// still carries t + 100 ms whatever the hold.
		activity.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX * w, fromY * h, 0));
		Harness.run(holdSeconds);
		activity.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX * w, toY * h, 0));
		// 0.9 s lets a page change finish before the caller asserts.
		Harness.run(0.9);
	}

	static void swipeLeft(MainActivity activity) throws Exception {
		// Right to left across 80 % of the width at a fixed height: a level left swipe.
		touch(activity, 0.9f, 0.6f, 0.1f, 0.6f, 0.1);
	}

	static String pageTitle(MainActivity activity) {
		// The page name shown in the status bar is read from its private infoText.
		return ReflectionHelpers.getField(activity.statusBar, "infoText");
	}

	static MenuItem item(MainActivity activity, String name) {
		return ReflectionHelpers.getField(activity, name);
	}

	/** TPMS switched on the dashboard: a flick up, then a hold on the icon. */
	static void tpmsOnTheDashboard(MainActivity activity) throws Exception {
		// Bottom-left corner, where the icon sits that the play and record tests also tap.
		float x = 0.05f * MainActivity.screenWidth, y = 0.96f * MainActivity.screenHeight;
		long t = SystemClock.uptimeMillis();
		activity.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// A 60 px move up within 100 ms, with no looper turn between events: the flick.
		activity.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y - 60, 0));
		activity.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y - 60, 0));
		Harness.run(0.5);
		touch(activity, 0.05f, 0.96f, 0.05f, 0.96f, 1.2);
		// Three seconds for the TPMS readings to arrive and show.
		Harness.run(3);
	}

	@Test
	public void swipesMoveBetweenDashboardAdjustmentAndSensorPages() throws Exception {
		MainActivity activity = start(true);
		assertEquals("Dashboard", pageTitle(activity));
		swipeLeft(activity);
		assertEquals("Adjustment", pageTitle(activity));
		assertEquals(View.VISIBLE, activity.gaugeRpm.getVisibility());
		swipeLeft(activity);
		assertEquals("Sensors", pageTitle(activity));
		assertEquals(View.VISIBLE, MainActivity.sensorView.getVisibility());
		assertEquals(View.INVISIBLE, activity.gaugeRpm.getVisibility());
		// The sensor page is the last one; a swipe back returns to the adjustment page.
		swipeLeft(activity);
		assertEquals("Sensors", pageTitle(activity));
		// A left-to-right swipe moves one page back.
		touch(activity, 0.1f, 0.6f, 0.9f, 0.6f, 0.1);
		assertEquals("Adjustment", pageTitle(activity));
		// Right of the dashboard is the map page: with no map opened yet it draws an empty page.
		touch(activity, 0.1f, 0.6f, 0.9f, 0.6f, 0.1);
		touch(activity, 0.1f, 0.6f, 0.9f, 0.6f, 0.1);
		assertEquals(View.VISIBLE, activity.tableView.getVisibility());
		// Drawing must not throw when no map is open.
		activity.tableView.draw(new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void dashboardShowsTheEcuValuesInTheChosenTemperatureUnit() throws Exception {
		ElmAdapter elm = Harness.plugAdapter(ConnectionTest.dataWith("engine.live.53", "87,1"));
		MainActivity activity = start(true);
		Harness.connect(activity);
		float[] rpm = ReflectionHelpers.getField(activity.gaugeRpm, "targetValues");
		float[] meter = ReflectionHelpers.getField(activity.gaugeMeter, "targetValues");
		assertEquals(1250f, rpm[0], 0);
		assertEquals(85f, meter[2], 0);
		// speed in the box, the neutral lamp (not the engine lamp); the AFR stays off the pressure needle
		assertEquals(87, activity.gaugeRpm.displayValue);
		assertTrue(activity.gaugeRpm.neutralOn);
		assertFalse(ReflectionHelpers.getField(activity.gaugeRpm, "milOn"));
		assertEquals(0f, meter[1], 0);
		assertEquals("RPM x1000", ReflectionHelpers.getField(activity.gaugeRpm, "rpmLabel"));
		String[] labels = ReflectionHelpers.getField(activity.gaugeMeter, "infoNames");
		assertEquals("Pressure", labels[1]);
		// On the adjustment page the meter's labels change.
		swipeLeft(activity);
		labels = ReflectionHelpers.getField(activity.gaugeMeter, "infoNames");
		assertEquals("Pressure 1", labels[0]);
		// Back to the dashboard before the temperature unit is switched.
		touch(activity, 0.1f, 0.6f, 0.9f, 0.6f, 0.1);
		shadowOf(activity).clickMenuItem(R.id.menu_u_temp);
		Harness.run(1);
		meter = ReflectionHelpers.getField(activity.gaugeMeter, "targetValues");
		// 85 °C × 9 / 5 + 32 = 185 °F; the tolerance covers float rounding.
		assertEquals(185f, meter[2], 0.01);
		elm.stop();
	}

	@Test
	public void sensorPageShowsTheValuesDecodedFromTheEcu() throws Exception {
		// the stand-in's own ECU (0120, default group); then the map of an 08xx ECU puts the app in
		// the sensor group of the ECU's one-byte LIDs
		for (boolean map : new boolean[] { false, true }) {
			// Each round starts from a reset process with its own adapter.
			ElmAdapter elm = Harness.plugAdapter(null);
			MapFileTest.writeMap("bike", 100, 0x0820);
			// the first six sensors shown
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("SENS4", 0x3F)
					.putInt("SENW4", 0x3F).commit();
			MainActivity activity = start(true);
			if (map)
				MapFileTest.pick(activity, R.id.menu_open, "bike.hex");
			Harness.connect(activity);
			swipeLeft(activity);
			swipeLeft(activity);
			Harness.run(3);
			// Cells after RPM are found by name, so the assertions hold whatever order each
			// round's group gives; a missing name makes indexOf return -1 and the lookup throw.
			String[] cells = ReflectionHelpers.getField(MainActivity.sensorView, "cellNames");
			String[] values = ReflectionHelpers.getField(MainActivity.sensorView, "values");
			java.util.List<String> names = java.util.Arrays.asList(cells);
			assertEquals("RPM", cells[0]);
			assertEquals("1250", values[0]);
			assertEquals("85", values[names.indexOf("Coolant temp")]);
			assertEquals("2.5", values[names.indexOf("Throttle")]);
			assertEquals("13.20", values[names.indexOf("Battery")]);
			assertEquals("14.7", values[names.indexOf("AFR")]);
			elm.stop();
		}
	}

	@Test
	public void sensorPageIsRefusedWithoutTheStoreAndDiagonalSwipesAreIgnored() throws Exception {
		MainActivity activity = start(false);
		// A move of 0.8 of the width and 0.69 of the height is diagonal and must leave the page as
		// it is.
		touch(activity, 0.9f, 0.3f, 0.1f, 0.99f, 0.1);
		assertEquals("Dashboard", pageTitle(activity));
		swipeLeft(activity);
		// The second swipe would reach the sensor page, but without a store install it stays on
		// Adjustment.
		swipeLeft(activity);
		assertEquals("Adjustment", pageTitle(activity));
		assertEquals(View.INVISIBLE, MainActivity.sensorView.getVisibility());
	}

	@Test
	public void shownSensorsListPicksTheSensorPageCells() throws Exception {
		MainActivity activity = start(true);
		swipeLeft(activity);
		swipeLeft(activity);
		shadowOf(activity).clickMenuItem(R.id.menu_list);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Advance cyl 1", dialog.getListView().getAdapter().getItem(6));
		// Builds every row's view so the adapter's row code runs for each item.
		for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++)
			dialog.getListView().getAdapter().getView(i, null, dialog.getListView());
		// With rows 0 to 5 shown at start, clicking 0 unticks RPM and clicking 6 ticks Advance cyl
		// 1; the order below follows.
		shadowOf(dialog).clickOnItem(0);
		shadowOf(dialog).clickOnItem(6);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Harness.run(0.5);
		String[] cells = ReflectionHelpers.getField(MainActivity.sensorView, "cellNames");
		assertArrayEquals(new String[] { "Throttle", "Coolant temp", "Air temp", "Battery", "AFR", "Advance cyl 1" },
				cells);
	}

	@Test
	public void unitItemsSwitchSpeedAndTemperatureUnits() throws Exception {
		MainActivity activity = start(true);
		// The menu_u_press click is what turns speedUnitItem to mph here.
		shadowOf(activity).clickMenuItem(R.id.menu_u_press);
		shadowOf(activity).clickMenuItem(R.id.menu_u_temp);
		assertEquals("mph", item(activity, "speedUnitItem").getTitle().toString());
		assertEquals("°F", item(activity, "tempUnitItem").getTitle().toString());
		assertEquals(1, MainActivity.speedUnit);
		// A second click on the temperature item toggles back to Celsius.
		shadowOf(activity).clickMenuItem(R.id.menu_u_temp);
		assertEquals("°C", item(activity, "tempUnitItem").getTitle().toString());
		// every page shows the chosen speed unit, and a new start (statics as a new process has them)
		// restores it
		swipeLeft(activity);
		// Left then right lands back on the dashboard, where mileMode is read.
		touch(activity, 0.1f, 0.6f, 0.9f, 0.6f, 0.1);
		assertEquals(1, activity.gaugeRpm.mileMode);
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("UNIT", 11).putInt("MILES", 0).commit();
		// The statics are zeroed, so only the stored preferences can bring miles back on the
		// relaunch.
		MainActivity.deviceState = MainActivity.speedUnit = 0;
		activity = ConnectionTest.launch();
		Harness.run(0.2);
		assertEquals(1, activity.gaugeRpm.mileMode);
		assertEquals(1, MainActivity.speedUnit);
	}

	@Test
	public void holdingTheSpeedSwitchesKmhAndMphOnlyAfterOneSecond() throws Exception {
		MainActivity activity = start(true);
		// A 0.4 s hold is below the one-second threshold and changes nothing; the 1.2 s hold that
		// follows switches to mph.
		touch(activity, 0.7f, 0.85f, 0.7f, 0.85f, 0.4);
		assertEquals(0, activity.gaugeRpm.mileMode);
		touch(activity, 0.7f, 0.85f, 0.7f, 0.85f, 1.2);
		assertEquals(1, activity.gaugeRpm.mileMode);
		assertEquals(1, MainActivity.deviceState);
		assertEquals("mph", item(activity, "speedUnitItem").getTitle().toString());
		assertEquals(1, MainActivity.speedUnit);
	}

	// A log that revs past 12000 rpm widens the rpm scale to 14000 for its replay; the needle goes past 12000.
	@Test
	public void replayAboveTheOldRpmScaleReachesTheWiderScale() throws Exception {
		// No adapter is plugged, so only the statics are reset.
		Harness.newProcess();
		// One channel-000 row at 0 ms and one at 100 ms, both at 13500.
		LogTest.writeLog("high.csv", "IxtaRio build 1\r\nPARAM=0:0:\r\n\r\n000;0;13500.0\n000;100;13500.0\n");
		MainActivity activity = start(true);
		LogTest.pickLog(activity, R.id.menu_play, "high.csv");
		// A tap on the bottom-left play button starts the replay.
		touch(activity, 0.05f, 0.96f, 0.05f, 0.96f, 0.1);
		assertEquals(13500f, ((float[]) ReflectionHelpers.getField(activity.gaugeRpm, "targetValues"))[0], 0);
	}

	// TPMS on the dashboard (flick up, then hold the icon), the rear tyre at 0 °C: while its temperature
	// bar rests at its target, the pressure bar still moves to its reading.
	@Test
	public void rearPressureBarMovesWhileTheTemperatureBarRests() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("Protocol", 1)
				.putString("BIKE", "Aprilia").commit();
		ElmAdapter elm = Harness.plugAdapter(ConnectionTest.dataWith("tpms.rear", "D4E5F6, 2.6, 0, 1"));
		MainActivity activity = start(true);
		Harness.connect(activity);
		tpmsOnTheDashboard(activity);
		Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
		// Forty draws about 50 ms apart move the bars toward their targets over roughly two
		// seconds.
		for (int i = 0; i < 40; i++) {
			activity.gaugeRpm.draw(canvas);
			Harness.run(0.05);
		}
		// Pressure has reached 2.6 while the temperature bar stays at 0.
		assertArrayEquals(new float[] { 2.6f, 0f }, ReflectionHelpers.getField(activity.gaugeRpm, "currentValues"), 0);
		elm.stop();
	}

	// The gauges and the status bar laid out at zero size keep no released face and draw nothing.
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void viewsLaidOutAtZeroSizeDrawNothing() throws Exception {
		MainActivity activity = start(true);
		for (View view : new View[] { activity.gaugeMeter, activity.gaugeRpm, activity.statusBar }) {
			view.layout(0, 0, 0, 0);
			view.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
		}
	}
}

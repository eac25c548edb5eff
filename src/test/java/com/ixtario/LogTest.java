/*
 * Tests the CSV data log in both directions: recording from a long press and reading a log back
 * into the chart screen or the gauges. writeLog puts a file in the folder the app lists, and
 * pickLog opens that list through a menu item and clicks the matching row. A log is header lines
 * followed by channel;milliseconds;value rows, and each channel becomes one chart series. The
 * recording test finds its output with newestLog. It depends on the shadow storage stats and on
 * location fixes simulated through the shadow LocationManager.
 */
package com.ixtario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.ListView;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Data logging to CSV, the log list, opening and replaying a log. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class LogTest {
	/**
	 * Three channels give three series. Channel 000 has rows at 0, 100 and 200 ms, so its third
	 * point has y 5600; channel 004 at 100 ms gives x 0.1.
	 */
	static final String LOG = "IxtaRio build 1\r\nPARAM=0:0:\r\n\r\n"
			+ "000;0;1200.0\n003;0;85.0\n004;0;10.0\n000;100;3400.0\n004;100;42.0\n000;200;5600.0\n";

	static File writeLog(String name, String text) throws Exception {
		// The same folder the app's log list reads; parent folders are made on first use.
		File file = new File(Environment.getExternalStorageDirectory(), "IxtaRio/Logs/" + name);
		file.getParentFile().mkdirs();
		try (FileWriter out = new FileWriter(file)) {
			out.write(text);
		}
		return file;
	}

	/** Opens the log list of the menu item and picks the named file in it. */
	static void pickLog(MainActivity activity, int item, String name) throws Exception {
		shadowOf(activity).clickMenuItem(item);
		Harness.run(0.2);
		ListView list = ReflectionHelpers.getField(activity, "fileList");
		// Every row is checked, so list order does not matter; if no row matches, nothing is
		// clicked and the caller's asserts fail.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((SortableEntry) list.getAdapter().getItem(i)).getName().equals(name))
				shadowOf(list).performItemClick(i);
		Harness.run(0.5);
	}

	@Test
	public void openLogShowsItsSeriesInTheLogScreen() throws Exception {
		writeLog("20261215_101500.csv", LOG);
		MainActivity activity = LiveDataTest.start(false);
		pickLog(activity, R.id.menu_data, "20261215_101500.csv");
		// The data item starts LogActivity for a result; the same intent builds it here.
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		LogActivity screen = Robolectric.buildActivity(LogActivity.class, intent).setup().visible().get();
		assertTrue(screen.getTitle().toString().startsWith("20261215_101500.csv"));
		List<DisplayItem> series = ReflectionHelpers.getField(screen.logView, "seriesList");
		assertEquals(3, series.size());
		assertEquals("RPM", series.get(0).title);
		assertEquals("Coolant temp", series.get(1).title);
		assertEquals("Speed", series.get(2).title);
		assertEquals(5600f, series.get(0).points[2].y, 0);
		assertEquals(0.1f, series.get(2).points[1].x, 1e-6);
		// The zoom-in button of the chart gives a finer step, which the next log opens with.
		LogView chart = screen.logView;
		chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));
		int zoom = chart.getZoomIndex();
		// The zoom-in button's position in the chart's own coordinates, scaled to pixels by the
		// chart's scale factors.
		float x = 1100f * (float) ReflectionHelpers.getField(chart, "scaleX"), y = 740f * (float) ReflectionHelpers.getField(chart, "scaleY");
		chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		// One index lower is the finer step.
		assertEquals(zoom - 1, chart.getZoomIndex());
		screen.finish();
		// Returning the screen's result is what hands the zoom back for the next log.
		shadowOf(activity).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		pickLog(activity, R.id.menu_data, "20261215_101500.csv");
		assertEquals(chart.getZoomIndex(), shadowOf(activity).getNextStartedActivityForResult().intent.getIntExtra("ZOOM", -1));
	}

	@Test
	public void chartInFahrenheitStaysInTheGridAndDrawsNothingAtZeroSize() throws Exception {
		// coolant 85 and 150 °C: 302 °F lies above the axis top (280 °F); the line stays in the grid
		MainActivity.tempUnit = true;
		// One series of ms;value rows on channel 3, coolant. 150 °C × 9 / 5 + 32 = 302 °F, above
		// the 280 °F axis top.
		Intent intent = new Intent().putExtra("DATA", new String[][] { { "0;85.0", "1000;150.0" } }).putExtra("ORD", new int[] { 3 });
		LogView chart = Robolectric.buildActivity(LogActivity.class, intent).setup().visible().get().logView;
		MainActivity.tempUnit = false;
		Canvas canvas = new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888));
		chart.draw(canvas);
		float top = ReflectionHelpers.getField(chart, "topMargin");
		assertEquals(1, shadowOf(canvas).getLinePaintHistoryCount());
		// Y grows downward, so stopY at or below the top margin means the line was clamped inside
		// the grid.
		assertTrue(shadowOf(canvas).getDrawnLine(0).stopY >= top);
		// laid out at zero size (the cache cannot be made at that size) it draws nothing
		chart.layout(0, 0, 0, 0);
		canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		chart.draw(canvas);
		assertEquals(0, shadowOf(canvas).getTextHistoryCount());
	}

	@Test
	public void aLogWithoutSamplesIsRefused() throws Exception {
		writeLog("empty.csv", "IxtaRio build 1\r\nno samples in this file\r\n");
		MainActivity activity = LiveDataTest.start(false);
		pickLog(activity, R.id.menu_data, "empty.csv");
		assertEquals(activity.getText(R.string.no_data), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().trim());
		// A refused log starts no chart screen.
		assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void playLogReplaysItOnTheGauges() throws Exception {
		writeLog("20261215_101500.csv", LOG);
		MainActivity activity = LiveDataTest.start(true);
		pickLog(activity, R.id.menu_play, "20261215_101500.csv");
		// Play keeps the gauges and opens no screen.
		assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
		// A tap on the play button in the bottom-left corner runs the log.
		LiveDataTest.touch(activity, 0.05f, 0.96f, 0.05f, 0.96f, 0.1);
		Harness.run(1);
		float[] needles = ReflectionHelpers.getField(activity.gaugeRpm, "targetValues");
		// After replay the needle holds the last RPM row, 5600, and the box the last speed row,
		// 42.
		assertEquals(5600f, needles[0], 0);
		assertEquals(42, activity.gaugeRpm.displayValue);
		assertEquals(6, activity.animState);
	}

	@Test
	public void logListPicksTheIdsTheSensorPageLogs() throws Exception {
		MainActivity activity = LiveDataTest.start(true);
		shadowOf(activity).clickMenuItem(R.id.menu_log_list);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Throttle", dialog.getListView().getAdapter().getItem(1));
		for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++)
			dialog.getListView().getAdapter().getView(i, null, dialog.getListView());
		// By default every channel is logged; unticking Throttle leaves its id 1 out and keeps id
		// 0, so the count is one less than the entries.
		shadowOf(dialog).clickOnItem(1);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Harness.run(0.2);
		assertTrue(activity.loggedChannels.contains(0));
		assertTrue(!activity.loggedChannels.contains(1));
		assertEquals(activity.sensorView.entries.length - 1, activity.loggedChannels.size());
	}

	@Test
	public void holdOnTheRecordIconLogsGpsSpeedToCsv() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("GPS", 1)
				.commit();
		MainActivity activity = LiveDataTest.start(true);
		// Grants the location request the GPS setting brings up.
		Harness.allow(activity);
		// With the storage full the hold is refused with a message.
		LiveDataTest.touch(activity, 0.05f, 0.96f, 0.05f, 0.96f, 1.2);
		assertEquals(activity.getText(R.string.no_space), ShadowToast.getTextOfLatestToast());
		assertTrue(!MainActivity.csvLogEnabled);
		// Registers 10000 free blocks, so the next hold starts logging.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 10000, 10000);
		LiveDataTest.touch(activity, 0.05f, 0.96f, 0.05f, 0.96f, 1.2);
		assertTrue(MainActivity.csvLogEnabled);
		gpsFix(activity);
		// 10 m/s × 3.6 = 36 km/h.
		assertEquals(36, activity.gaugeRpm.displayValue);
		gpsFix(activity);
		// The third hold stops logging and closes the file newestLog reads.
		LiveDataTest.touch(activity, 0.05f, 0.96f, 0.05f, 0.96f, 1.2);
		assertTrue(!MainActivity.csvLogEnabled);
		String text = newestLog();
		// The header names the ECU profile (none: 0) and the speed unit (km/h: 0) for the replay.
		assertTrue(text, text.startsWith("IxtaRio build 1\r\nPARAM=0:0:"));
		// Channel 004, the speed, is written at time 0 with 36.0.
		assertTrue(text, text.matches("(?s).*\n004;0;36\\.0\n.*"));
		// A second session's log starts at 0 too.
		LiveDataTest.touch(activity, 0.05f, 0.96f, 0.05f, 0.96f, 1.2);
		gpsFix(activity);
		LiveDataTest.touch(activity, 0.05f, 0.96f, 0.05f, 0.96f, 1.2);
		String second = newestLog();
		// A new file, yet its speed row starts at time 0 again.
		assertTrue(second, !second.equals(text) && second.matches("(?s).*\n004;0;36\\.0\n.*"));
	}

	/** A GPS fix of 10 m/s, then half a second. */
	static void gpsFix(MainActivity activity) throws Exception {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setSpeed(10);
		// Both clocks are set to now so the fix counts as current.
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE))
				.simulateLocation(fix);
		Harness.run(0.5);
	}

	/** The last session's log: the newest CSV of the app's log folder. */
	static String newestLog() throws Exception {
		File log = null;
		// Picks the greatest file name, which assumes names that sort in time order; a missing
		// folder makes listFiles return null and this throws.
		for (File file : new File(MainActivity.datalogPath).listFiles((d, n) -> n.endsWith(".csv")))
			if (log == null || file.getName().compareTo(log.getName()) > 0)
				log = file;
		return new String(Files.readAllBytes(log.toPath()));
	}
}

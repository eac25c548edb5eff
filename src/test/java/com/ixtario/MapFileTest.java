/*
 * Drives MainActivity under Robolectric to open, compare, save, export and import map files, and
 * to edit their tables. writeMap and writePc build binary files in the IxtaRio folder of external
 * storage. start gets past the opening dialog, and pick, choose and save work the file chooser
 * through menu items, rows of activity.fileList and fileNameEdit. After each UI step the tests
 * call Harness.run, then read the statics the app fills on loading: MainActivity.ecuId,
 * MapTableView.mapData and TableData.trimData. Those statics outlive one test, so pick accepts a
 * leftover discard prompt, and some tests zero mapData before reopening a file to prove that the
 * load wrote it.
 */
package com.ixtario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.ListView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;

/** Open, compare, save, import and export maps and tables from the file browser. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class MapFileTest {
	/**
	 * ECU is the id that writeMap puts in the header by default. CAL is the offset where the raw
	 * image saved as raw.bin holds the calibration; the checks read cells at CAL plus their
	 * calibration offset.
	 */
	static final int ECU = 0x1000, CAL = 0x40000;

	/**
	 * Writes a map as readTuneFile reads it: header, name, block table, blocks, checksum. Two blocks:
	 * the raw image's mark at 0 and the calibration (where the ECU id puts it), whose fuel table
	 * cells are base + i.
	 */
	static File writeMap(String name, int base) throws Exception {
		return writeMap(name, base, ECU);
	}

	/**
	 * The calibration is 64 KiB, little-endian and filled with 0xff. Only the word at 36 and the
	 * 220 shorts from 0x100 are set. Example with base 100: the first fuel cell is 1000 (read back
	 * as 100) and the last is (100 + 191) * 10 = 2910.
	 */
	static File writeMap(String name, int base, int ecu) throws Exception {
		java.nio.ByteBuffer cal = java.nio.ByteBuffer.allocate(0x10000).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		java.util.Arrays.fill(cal.array(), (byte) 0xff);
		// the option block has a dash banner (word 36) and no quick shifter
		cal.putShort(36, (short) 1);
		// The shorts are 16 rpm points (1000, 1500 … 8500), then 12 load points (0, 10 … 110),
		// then 192 cells. Cell j holds (base + j) * 10, so cell 176, which starts row 11, is 2760
		// when base is 100.
		for (int i = 0; i < 16 + 12 + 192; i++)
			cal.putShort(0x100 + i * 2, (short) (i < 16 ? 1000 + i * 500 : i < 28 ? (i - 16) * 10 : (base + i - 28) * 10));
		// The buffer holds the header, the name block, the block table, the block's leading mark,
		// the calibration and the checksum.
		java.nio.ByteBuffer map = java.nio.ByteBuffer.allocate(0x1e + 4 + 4 + 16 + 4 + 0x10000 + 8).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		// The name is written from offset 4 and the ECU id at the fixed offset 24, so a name
		// longer than 20 bytes would be overwritten by the id.
		map.putInt(0x18041360).put(name.getBytes()).putShort(24, (short) ecu).putShort(0x1c, (short) 4);
		map.position(0x1e);
		map.put("test".getBytes()).put((byte) 0).put((byte) 0x66).put((byte) 0x6f).put((byte) 2);
		// There are two table entries of start and length: the 4-byte mark at 0, and the 64 KiB
		// calibration at the address calibrationStart gives for this ECU id.
		map.putInt(0).putInt(4).putInt(TableData.calibrationStart(ecu)).putInt(0x10000);
		// The checksum adds every byte from the mark to the end of the calibration as unsigned
		// values. Only the low 16 bits are kept, stored in a 4-byte field.
		int dataAt = map.position(), sum = 0;
		map.putInt(0x020000fa).put(cal.array());
		for (int i = dataAt; i < map.position(); i++)
			sum += map.get(i) & 0xff;
		map.putInt(sum & 0xffff);
		// The return value of decode is unused, so the file gets the array as decode leaves it.
		TuneCodec.decode(map.array(), true);
		// mkdirs runs because the IxtaRio folder may not exist yet in a fresh sandbox.
		File file = new File(new File(Environment.getExternalStorageDirectory(), "IxtaRio"), name + ".hex");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(map.array());
		}
		return file;
	}

	/**
	 * Accepts the first dialog shown at launch. Unlike ScreensTest.started, it grants no storage
	 * permission first.
	 */
	static MainActivity start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		Harness.run(0.5);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Harness.run(0.5);
		return activity;
	}

	/** Picks name in the file list of the chooser the menu item opened. */
	static void pick(MainActivity activity, int item, String name) throws Exception {
		shadowOf(activity).clickMenuItem(item);
		Harness.run(0.3);
		// work left unsaved by an earlier test (the app's statics outlive it) is dropped
		if (ShadowAlertDialog.getLatestAlertDialog() != null && dialogText().contains(activity.getString(R.string.discard))) {
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Harness.run(0.3);
		}
		choose(activity, name);
	}

	/**
	 * Clicks every row whose name matches. If no row matches, nothing is opened, and the test's
	 * next assertion fails.
	 */
	static void choose(MainActivity activity, String name) throws Exception {
		ListView list = activity.fileList;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((SortableEntry) list.getAdapter().getItem(i)).getName().equals(name))
				shadowOf(list).performItemClick(i);
		Harness.run(0.3);
	}

	@Test
	public void openAndCompare() throws Exception {
		writeMap("base", 100);
		writeMap("other", 101);
		MainActivity activity = start();
		pick(activity, R.id.menu_open, "base.hex");
		assertEquals(ECU, MainActivity.ecuId);
		assertEquals("Fuel", MapTableView.chartTitle);
		assertEquals(100, MapTableView.mapData[0], 0);
		pick(activity, R.id.menu_compare, "other.hex");
		// Comparing keeps the opened map in the first 192 cells and places the compared map after
		// it, so cell 192 is the first cell of other: base 101 gives 101.
		assertEquals(100, MapTableView.mapData[0], 0);
		assertEquals(101, MapTableView.mapData[192], 0);
		assertEquals("other", MapTableView.compareName);
		// the table on the main screen draws the map as a grid and as a graph
		TableView table = activity.findViewById(R.id.TableEdit);
		// The bitmap matches the view's size so that draw runs through the whole grid, and then
		// the whole graph.
		Canvas canvas = new Canvas(Bitmap.createBitmap(table.getWidth(), table.getHeight(), Bitmap.Config.ARGB_8888));
		table.draw(canvas);
		shadowOf(activity).clickMenuItem(R.id.menu_graphic);
		table.draw(canvas);
		assertTrue(MainActivity.graphicMode);
		shadowOf(activity).clickMenuItem(R.id.menu_graphic);
		assertTrue(!MainActivity.graphicMode);
		// a map of another ECU, and a file that is no map, are refused with the app's message
		writeMap("otherEcu", 100, 0x2000);
		pick(activity, R.id.menu_compare, "otherEcu.hex");
		assertTrue(dialogText(), dialogText().contains(activity.getString(R.string.different_type)));
		// These bytes match none of the layouts the app reads.
		java.nio.file.Files.write(new File(new File(Environment.getExternalStorageDirectory(), "IxtaRio"), "junk.hex").toPath(), "no map".getBytes());
		pick(activity, R.id.menu_open, "junk.hex");
		assertTrue(dialogText(), dialogText().contains(activity.getString(R.string.unsupported_map)));
	}

	@Test
	public void graphLineClippedAtTheRightEdgeKeepsItsSlope() throws Exception {
		// at zoom 2 the 16 columns run past the right edge; a row's cells rise by 1 per column
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("Zoom", 2).commit();
		writeMap("base", 100);
		MainActivity activity = start();
		pick(activity, R.id.menu_open, "base.hex");
		shadowOf(activity).clickMenuItem(R.id.menu_graphic);
		TableView table = activity.findViewById(R.id.TableEdit);
		Canvas canvas = new Canvas(Bitmap.createBitmap(table.getWidth(), table.getHeight(), Bitmap.Config.ARGB_8888));
		table.draw(canvas);
		ShadowCanvas drawn = shadowOf(canvas);
		int clipped = 0;
		for (int i = 1; i < drawn.getLinePaintHistoryCount(); i++) {
			ShadowCanvas.LinePaintHistoryEvent a = drawn.getDrawnLine(i - 1), b = drawn.getDrawnLine(i);
			// Pairs of consecutive segments that join end to start are checked where the second
			// ends at x 0.998, taken here as the clipped edge. Equal slopes show that clipping
			// shortened the last segment without bending it.
			if (b.stopX == 0.998f && a.stopX == b.startX && a.stopY == b.startY) {
				clipped++;
				assertEquals((a.stopY - a.startY) / (a.stopX - a.startX), (b.stopY - b.startY) / (b.stopX - b.startX), 1e-4);
			}
		}
		assertTrue(clipped > 0);
	}

	/** Saves under name from the save chooser of the menu item. */
	static void save(MainActivity activity, int item, String name) throws Exception {
		shadowOf(activity).clickMenuItem(item);
		Harness.run(0.3);
		activity.fileNameEdit.setText(name);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Harness.run(0.3);
	}

	@Test
	public void saveMapAndImage() throws Exception {
		writeMap("base", 100);
		MainActivity activity = start();
		pick(activity, R.id.menu_open, "base.hex");
		// the idle rpm set in the parameters dialog goes into the saved map
		shadowOf(activity).clickMenuItem(R.id.menu_parameter);
		AlertDialog params = ShadowAlertDialog.getLatestAlertDialog();
		((android.widget.SeekBar) params.findViewById(R.id.seekBar40)).setProgress(20);
		assertEquals("1000", ((android.widget.TextView) params.findViewById(R.id.seekValue40)).getText().toString());
		params.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Harness.run(0.2);
		// so does the dash banner text from the devices dialog, centred in capitals
		shadowOf(activity).clickMenuItem(R.id.menu_parameter);
		for (int i = 0; i < 2; i++) { // devices, banner
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
			Harness.run(0.2);
		}
		AlertDialog banner = ShadowAlertDialog.getLatestAlertDialog();
		((android.widget.EditText) banner.findViewById(R.id.ed_banner)).setText("ride");
		banner.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Harness.run(0.2);
		// A name with a slash is refused with the no_chars toast, and nothing is written.
		save(activity, R.id.menu_save, "a/b");
		assertEquals(activity.getString(R.string.no_chars), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		save(activity, R.id.menu_save, "copy");
		// The .bin name saves the whole raw image of 0x50000 bytes instead of the map format.
		save(activity, R.id.menu_save, "raw.bin");
		File dir = new File(Environment.getExternalStorageDirectory(), "IxtaRio");
		byte[] raw = java.nio.file.Files.readAllBytes(new File(dir, "raw.bin").toPath());
		assertEquals(0x50000, raw.length);
		// 0x138 is 0x100 + 28 * 2, the first fuel cell after the 16 rpm and 12 load points. Its
		// little-endian short is 100 * 10.
		assertEquals(100 * 10, (raw[CAL + 0x138] & 0xff) | (raw[CAL + 0x139] & 0xff) << 8);
		// The banner is 16 characters from byte 38: "RIDE" with five spaces before it and seven
		// after.
		assertEquals("     RIDE       ", new String(raw, CAL + 38, 16, java.nio.charset.StandardCharsets.ISO_8859_1));
		// Zeroing the cell first shows that the reopened file, not the earlier load, supplies the
		// 100.
		MapTableView.mapData[0] = 0;
		pick(activity, R.id.menu_open, "copy.hex");
		assertEquals(100, MapTableView.mapData[0], 0);
		assertEquals(ECU, MainActivity.ecuId);
		shadowOf(activity).clickMenuItem(R.id.menu_parameter);
		assertTrue(dialogText(), dialogText().contains("Idle rpm") && dialogText().contains("1000"));
		// the raw image opens as a map too
		MapTableView.mapData[0] = 0;
		pick(activity, R.id.menu_open, "raw.bin");
		assertEquals(100, MapTableView.mapData[0], 0);
		assertEquals(ECU, MainActivity.ecuId);
	}

	/**
	 * Collects the text of the newest alert dialog's views through Harness.describe. It fails with
	 * an exception when no dialog has been shown.
	 */
	static String dialogText() {
		StringBuilder text = new StringBuilder();
		Harness.describe(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), text);
		return text.toString();
	}

	@Test
	public void exportAndImportTable() throws Exception {
		writeMap("base", 100);
		MainActivity activity = start();
		pick(activity, R.id.menu_open, "base.hex");
		save(activity, R.id.menu_export, "fuel");
		File txt = new File(new File(Environment.getExternalStorageDirectory(), "IxtaRio"), "fuel.txt");
		String table = new String(java.nio.file.Files.readAllBytes(txt.toPath()));
		// The header row starts with a tab, then gives the rpm axis.
		assertTrue(table, table.startsWith("\t1000\t1500\t"));
		// the last row comes first: row label 110, cells 276 to 291
		assertTrue(table, table.contains("\r\n110\t276.0\t277.0\t"));
		// Only the first cell of row 110 changes, from 276.0 to 250.
		java.nio.file.Files.write(txt.toPath(), table.replace("110\t276.0\t", "110\t250\t").getBytes());
		// The copy is taken before the import so that paste can bring back the file's values.
		shadowOf(activity).clickMenuItem(R.id.menu_copy);
		pick(activity, R.id.menu_import, "fuel.txt");
		// Row 110 is row 11, so its first cell is index 11 * 16 = 176.
		assertEquals(250, MapTableView.mapData[176], 0);
		assertTrue(ByteSearch.isModified());
		// paste puts back the values copied before the import
		assertTrue(menu(activity).findItem(R.id.menu_paste).isEnabled());
		shadowOf(activity).clickMenuItem(R.id.menu_paste);
		assertEquals(276, MapTableView.mapData[176], 0);
		// The edited file is imported again, putting back 250, so the refused import below is seen
		// to leave the table unchanged.
		pick(activity, R.id.menu_import, "fuel.txt");
		// a table of another size is refused
		java.nio.file.Files.write(txt.toPath(), "\t1000\t1500\r\n0\t1\t2\r\n".getBytes());
		pick(activity, R.id.menu_import, "fuel.txt");
		assertTrue(dialogText(), dialogText().contains(activity.getString(R.string.bad_table)));
		assertEquals(250, MapTableView.mapData[176], 0);
	}

	/**
	 * Sends a single-pointer touch whose down time equals its event time, at view coordinates x
	 * and y.
	 */
	static void touch(TableView view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** The options menu as the app prepares it when the user opens it. */
	static android.view.Menu menu(MainActivity activity) {
		// The platform's own menu builder, so the app's onPrepareOptionsMenu sets the enabled
		// flags that the tests read.
		android.view.Menu menu = new com.android.internal.view.menu.MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	/**
	 * Opens the editor on the shown table, long-presses its top left cell (row 110, 1000 rpm) and
	 * drags down 30 px, taking 10, then closes the edit with valid. copy: menu copy; else menu
	 * paste. Returns the cell's value before valid closes the editor with SAVE.
	 */
	static float editCell(MainActivity activity, boolean copy) throws Exception {
		shadowOf(activity).clickMenuItem(R.id.menu_modify);
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		TableActivity edit = Robolectric.buildActivity(TableActivity.class, intent).setup().visible().get();
		Harness.run(0.7);
		TableView view = edit.findViewById(R.id.tableView);
		// These fractions of the view's size land in the top left cell of the editor grid.
		float x = 0.147f * view.getWidth(), y = 0.13f * view.getHeight();
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		Harness.run(0.8);
		touch(view, MotionEvent.ACTION_MOVE, x, y + 30);
		// Read after the drag and before the release, so the assertion below measures what valid
		// commits.
		float before = MapTableView.mapData[176];
		touch(view, MotionEvent.ACTION_UP, x, y + 30);
		shadowOf(edit).clickMenuItem(R.id.item_valid);
		// the editor's poll (500 ms) leaves the edit as it is
		Harness.run(0.6);
		assertEquals(before - 10, MapTableView.mapData[176], 0);
		shadowOf(edit).clickMenuItem(copy ? R.id.item_copy : R.id.item_paste);
		float value = MapTableView.mapData[176];
		shadowOf(edit).clickMenuItem(R.id.item_valid);
		// The editor's result is handed back to the main activity as the system would hand it back
		// after the editor finishes.
		shadowOf(activity).receiveResult(intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		return value;
	}

	@Test
	public void editTable() throws Exception {
		writeMap("base", 100);
		MainActivity activity = start();
		pick(activity, R.id.menu_open, "base.hex");
		// behind the store check the editor is refused
		assertTrue(!menu(activity).findItem(R.id.menu_modify).isEnabled());
		// With the store's package as installer, the modify item is enabled. A new start is needed
		// for the app to check again.
		RuntimeEnvironment.getApplication().getPackageManager().setInstallerPackageName("com.ixtario", "com.android.vending");
		activity = start();
		pick(activity, R.id.menu_open, "base.hex");
		assertTrue(menu(activity).findItem(R.id.menu_modify).isEnabled());
		// the edit is copied and saved; a second edit is undone by pasting the copy
		assertEquals(266, editCell(activity, true), 0);
		assertEquals(266, MapTableView.mapData[176], 0);
		assertEquals(266, editCell(activity, false), 0);
		assertEquals(266, MapTableView.mapData[176], 0);
		assertTrue(ByteSearch.isModified());
		// with the edit unsaved, opening a map asks first
		shadowOf(activity).clickMenuItem(R.id.menu_open);
		Harness.run(0.3);
		assertTrue(dialogText(), dialogText().contains(activity.getString(R.string.discard)));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Harness.run(0.3);
		choose(activity, "base.hex");
		// Discarding and reopening reads the file again, so the cell is back at the file's 276.
		assertEquals(276, MapTableView.mapData[176], 0);
	}

	/** A PC map (format 202) for ucsId: one fuel trim table of 3 rpm x 2 throttle points, values 5. */
	static File writePc(String name, int ucsId) throws Exception {
		// The buffer is 100 bytes: the 28-byte header, the 8-byte name, 3 rpm ints, 2 shorts and
		// 16 skipped bytes, 2 throttle ints and 6 values.
		java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(28 + 8 + 12 + 20 + 32).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		// Format 202 is at 0 and the ECU id at 4. Then come 0 at 6, 3 at 10 and 8 at 12, written
		// at fixed offsets.
		b.putInt(202).putShort((short) ucsId).putInt(6, 0).putShort(10, (short) 3).putShort(12, (short) 8);
		b.position(28);
		b.put("pc trim\0".getBytes());
		for (int rpm : new int[] { 200, 500, 900 })
			b.putInt(rpm);
		b.putShort((short) 1).putShort((short) 2).position(b.position() + 16);
		b.putInt(0).putInt(100);
		// Six trim values, one for each of the 3 rpm by 2 throttle points, all 5.
		for (int i = 0; i < 6; i++)
			b.putInt(5);
		File file = new File(new File(Environment.getExternalStorageDirectory(), "IxtaRio"), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(b.array());
		}
		return file;
	}

	@Test
	public void importPcMapAndTrims() throws Exception {
		writeMap("base", 100);
		writePc("other.djm", 0x2000);
		writePc("trim.djm", ECU);
		MainActivity activity = start();
		pick(activity, R.id.menu_open, "base.hex");
		pick(activity, R.id.menu_import_pc, "other.djm");
		// A PC map for another ECU id is refused, and trimData stays null.
		assertTrue(dialogText(), dialogText().contains(activity.getString(R.string.pc3_not_compatible)));
		assertEquals(null, TableData.trimData);
		pick(activity, R.id.menu_import_pc, "trim.djm");
		assertEquals(6, TableData.trimData[0].length);
		assertEquals(5, TableData.trimData[0][5], 0);
		shadowOf(activity).clickMenuItem(R.id.menu_trim);
		Harness.run(0.3);
		AlertDialog trims = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Fuel", trims.getListView().getAdapter().getItem(0).toString());
		trims.getListView().performItemClick(null, 0, 0);
		trims.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Harness.run(0.2);
		// Choosing Fuel in the trim list sets the first trim flag to 1.
		assertEquals(1, TableData.trimFlags[0]);
		// the fuel map takes the 5 % trim
		assertEquals(105, MapTableView.mapData[0], 0);
	}
}

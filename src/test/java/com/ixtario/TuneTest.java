/*
 * These tests read the ECU image into the map view, save and reopen it as a map file, program an
 * edited map back after its caution, and check the app's messages for a refused key and a dropped
 * link. They also cover a USB K-line read that recovers from a lost session. start gives each test
 * a new process, optionally appends property lines to the default data, powers the adapter, starts
 * the activity and connects after the start-up. @Before clears the static state that the new
 * process leaves standing. ecuTable decodes the first table straight from the simulator's memory,
 * so it can be compared with what MapTableView shows.
 */
package com.ixtario;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;
import com.ixtario.stub.EcuSimulator;
import com.ixtario.stub.ElmAdapter;
import com.ixtario.stub.KLineBus;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.UUID;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Reading the tune from the ECU, map info, writing the map with its cautions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
// by name: the unplugged link, whose dropped link outlives its test, runs last
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TuneTest {
	/**
	 * The simulator is kept so ecuTable and the idle and routine assertions can look into its
	 * memory.
	 */
	EcuSimulator ecu;
	/**
	 * Kept so unplug, and the unplugged-link test, can stop the adapter.
	 */
	ElmAdapter elm;
	MainActivity activity;

	/** Harness.plugAdapter, keeping the stand-in so its memory image can be looked at. */
	void start(String extraData) throws Exception {
		// This has to come first, before any data is loaded or any activity is built.
		Harness.newProcess();
		String data = EcuSimulator.DEFAULT_DATA;
		if (extraData != null) {
			File file = File.createTempFile("ecu", ".properties");
			file.deleteOnExit();
			// The extra text is appended with no separator, so callers begin it with "\n", as in
			// "\nadapter.sti=STN1110 v4.3.2\n".
			Files.writeString(file.toPath(), Files.readString(new File(data).toPath()) + extraData);
			data = file.getPath();
		}
		elm = Harness.powerAdapter(ecu = EcuSimulator.load(data));
		activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		// the start-up (1.5 s) ends with the agreement, which the connect accepts
		Harness.run(2);
		Harness.connect(activity);
	}

	// The app's state is static and outlives an activity: besides what Harness.newProcess resets,
	// each test starts with no ECU known and no transfer running.
	@Before
	public void noEcuYet() {
		// The chained assignment sets all three static flags to false.
		FtdiModeControl.errorPending = MainActivity.btConnected = EcuSession.securityUnlocked = false;
		// A transfer is ended only where an earlier test left an activity in EcuSession.
		if (EcuSession.activity != null)
			EcuSession.endTransfer();
		MainActivity.ecuId = -1;
		// With memory null, no image of an earlier read can stand in for this test's read.
		ByteSearch.memory = null;
	}

	@After
	public void unplug() {
		if (elm != null)
			elm.stop();
	}

	/** Runs the looper in short steps (a transfer is one exchange per block) until an alert says text. */
	static String waitForAlert(String text, double seconds) throws InterruptedException {
		String message = "";
		// The step count scales with seconds: 60 gives up to 240000 steps, each 0.2 ms parked and
		// 1 ms of looper time. The last message is returned, or "" when no dialog is showing, so
		// callers check with contains.
		for (int i = 0; i < seconds * 4000 && !message.contains(text); i++) {
			java.util.concurrent.locks.LockSupport.parkNanos(200_000);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			message = dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : "";
		}
		return message;
	}

	static void press(int button) {
		// Unlike the ServiceJobsTest helper, this does not run the looper after the click.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
	}

	static String message(EcuResultCode code) {
		return RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.eMessage)[code.ordinal()];
	}

	/** The first table's values as the stand-in's memory holds them (layout of TableData). */
	float[] ecuTable() {
		// n is the cell count of table 0. The cells begin past the 0x100 offset and (COLUMNS[0] +
		// ROWS[0]) two-byte entries.
		int n = TableData.COLUMNS[0] * TableData.ROWS[0];
		int at = TableData.calibrationStart(EcuSession.ecuId) + 0x100 + (TableData.COLUMNS[0] + TableData.ROWS[0]) * 2;
		float[] values = new float[n];
		for (int i = 0; i < n; i++)
			values[i] = (short) ((ecu.memory[at + i * 2] & 0xff) | ecu.memory[at + i * 2 + 1] << 8) / 10f;
		return values;
	}

	float[] shownTable() {
		int n = TableData.COLUMNS[0] * TableData.ROWS[0];
		float[] values = new float[n];
		// mapData is static and may be longer than the table, so only the first n values are
		// compared.
		System.arraycopy(MapTableView.mapData, 0, values, 0, n);
		return values;
	}

	/** Read ECU; with no map of the ECU loaded yet the app first asks (OK reads). */
	void readTune(boolean noMapYet) throws InterruptedException {
		shadowOf(activity).clickMenuItem(R.id.menu_read);
		if (noMapYet) {
			// warn_message[3] is the prompt shown when no map of this ECU is loaded.
			assertEquals(activity.getResources().getStringArray(R.array.warn_message)[3].trim(),
					String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).trim());
			press(AlertDialog.BUTTON_POSITIVE);
		}
		assertTrue(waitForAlert(message(EcuResultCode.END_READ), 60).contains(message(EcuResultCode.END_READ)));
	}

	@Test
	public void readTuneShowsTheEcuImageAsMapWithItsInfo() throws Exception {
		start(null);
		readTune(true);
		float[] table = ecuTable();
		// The view's rows times columns must match the table read from memory.
		assertEquals(table.length, MapTableView.rowCount * MapTableView.columnCount);
		assertEquals(java.util.Arrays.toString(table), java.util.Arrays.toString(shownTable()));
		// OK on the end message shows the info of the map the ECU reported
		press(AlertDialog.BUTTON_POSITIVE);
		Harness.run(0.2);
		assertEquals("Map MAP-A01", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		press(AlertDialog.BUTTON_NEGATIVE);
		// map info of the map now loaded
		assertTrue(MapFileTest.menu(activity).findItem(R.id.menu_info_map).isEnabled());
		shadowOf(activity).clickMenuItem(R.id.menu_info_map);
		assertEquals("Map MAP-A01", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// the map read saves as a map file, which opens again
		MapFileTest.save(activity, R.id.menu_save, "read");
		// The first cell is spoilt first, so the equality below proves that the opened file
		// reloaded the map.
		MapTableView.mapData[0] = 0;
		// save was given "read", and the map file opens as read.hex.
		MapFileTest.pick(activity, R.id.menu_open, "read.hex");
		assertEquals(java.util.Arrays.toString(table), java.util.Arrays.toString(shownTable()));
		// with an edit unsaved, Read ECU asks first; OK reads
		ByteSearch.writeTable(new float[table.length], 0, TableData.TYPES[0], true);
		shadowOf(activity).clickMenuItem(R.id.menu_read);
		assertEquals(activity.getString(R.string.discard).trim(), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).trim());
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(waitForAlert(message(EcuResultCode.END_READ), 60).contains(message(EcuResultCode.END_READ)));
		assertEquals(java.util.Arrays.toString(table), java.util.Arrays.toString(shownTable()));
	}

	@Test
	public void programEditedMapChangesTheEcuAndReadsBack() throws Exception {
		// The store install is set here, before start.
		RuntimeEnvironment.getApplication().getPackageManager().setInstallerPackageName("com.ixtario", "com.android.vending");
		// programming over Bluetooth takes an STN adapter from firmware 4.3 on
		start("\nadapter.sti=STN1110 v4.3.2\n");
		// the menu of the map page offers Read and Program ECU over Bluetooth with it
		LiveDataTest.touch(activity, 0.1f, 0.6f, 0.9f, 0.6f, 0.1);
		Menu menu = new com.android.internal.view.menu.MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menu_read).isVisible() && menu.findItem(R.id.menu_read).isEnabled());
		assertTrue(menu.findItem(R.id.menu_prog).isVisible());
		readTune(true);
		press(AlertDialog.BUTTON_NEGATIVE);
		float[] edited = shownTable();
		// The first cell is raised by 12.5. The next assertion shows that ECU memory keeps the old
		// value until the map is programmed.
		edited[0] += 12.5f;
		ByteSearch.writeTable(edited, 0, TableData.TYPES[0], true);
		assertNotEquals(edited[0], ecuTable()[0], 0.01f);
		// and the idle rpm in the parameters dialog
		shadowOf(activity).clickMenuItem(R.id.menu_parameter);
		((android.widget.SeekBar) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.seekBar40)).setProgress(53);
		press(AlertDialog.BUTTON_POSITIVE);
		// the caution, then the write: erase, blocks, checksum, date, reset
		shadowOf(activity).clickMenuItem(R.id.menu_prog);
		assertEquals(activity.getText(R.string.write_caution).toString().trim(),
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).trim());
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(waitForAlert(message(EcuResultCode.REPROG_DONE), 60).contains(message(EcuResultCode.REPROG_DONE)));
		assertEquals(edited[0], ecuTable()[0], 0.01f);
		int idle = TableData.calibrationStart(EcuSession.ecuId) + 4;
		assertEquals(1330, (ecu.memory[idle] & 0xff) | (ecu.memory[idle + 1] & 0xff) << 8);
		// Routines 2 and 3 are run in that order during the write.
		assertEquals("[2, 3]", ecu.engine.routinesRun().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		Harness.run(2);
		// read back: the map shows the edit
		MapTableView.mapData[0] = 0;
		readTune(false);
		assertEquals(edited[0], shownTable()[0], 0.01f);
	}

	// USB K-line: the ECU drops its session in the middle of a read and answers only a new init; the
	// app's recovery inits again and the read goes on from its block to the end
	@Test
	public void readOverUsbGoesOnAfterAKLineRecovery() throws Exception {
		Harness.newProcess();
		// A K-line bus takes the place of the adapter, with a simulator loaded from null data.
		KLineBus bus = new KLineBus(ecu = EcuSimulator.load(null));
		ConnectionTest.plugCable(bus);
		activity = ConnectionTest.launch();
		// Positive accepts the start dialog, and Harness.allow comes before the connect.
		press(AlertDialog.BUTTON_POSITIVE);
		Harness.allow(activity);
		shadowOf(activity).clickMenuItem(R.id.menu_connect);
		ConnectionTest.runUntilLive(8);
		shadowOf(activity).clickMenuItem(R.id.menu_read);
		press(AlertDialog.BUTTON_POSITIVE);
		// Waits at most 300 times 0.2 s, which is 60 s, until the transfer is 0x800 bytes, or
		// 2048, past mapStart.
		for (int i = 0; i < 300 && EcuSession.transferPos < EcuSession.mapStart + 0x800; i++)
			Harness.run(0.2);
		// The bus's active session is cleared by reflection in the middle of the read.
		ReflectionHelpers.setField(bus, "active", null); // the ECU forgets the session
		// a K-line read is about 1400 blocks of 48 bytes
		assertTrue(waitForAlert(message(EcuResultCode.END_READ), 600).contains(message(EcuResultCode.END_READ)));
		// Only mapStart to transferEnd is compared; the rest of the image is not checked.
		assertArrayEquals(java.util.Arrays.copyOfRange(ecu.memory, EcuSession.mapStart, EcuSession.transferEnd),
				java.util.Arrays.copyOfRange(ByteSearch.memory, EcuSession.mapStart, EcuSession.transferEnd));
	}

	@Test
	public void refusedKeyEndsInTheAppsMessage() throws Exception {
		// a stand-in with another key rule refuses the app's key
		start("\nsecurity.xor=1234\n");
		// The key is refused during start, so no menu step is needed before the wait.
		assertTrue(waitForAlert(message(EcuResultCode.SECURITY_ACCESS), 10).contains(message(EcuResultCode.SECURITY_ACCESS)));
	}

	@Test
	public void unpluggedLinkEndsInTheAppsMessage() throws Exception {
		start(null);
		shadowOf(activity).clickMenuItem(R.id.menu_read);
		press(AlertDialog.BUTTON_POSITIVE);
		// 0.3 s lets the read begin before the adapter is stopped.
		Harness.run(0.3);
		// the adapter stops answering in the middle of the read
		elm.stop();
		// the app writes on to the link, which drops: the read ends in the app's message
		assertTrue(waitForAlert(message(EcuResultCode.INTR_LOST), 30).contains(message(EcuResultCode.INTR_LOST)));
		// The toast, as well as the alert, reports the dropped connection.
		assertEquals(activity.getText(R.string.connection_terminated).toString(), ShadowToast.getTextOfLatestToast());
	}
}

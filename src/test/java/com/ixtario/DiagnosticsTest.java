/*
 * Exercises the diagnostics dialogs through clicks and shadow lookups. Some tests run with no
 * adapter and feed values in directly through loadLabels, setGaugeValue or EraseClickListener;
 * others use connect() to reach the simulated ECU. Every lookup takes the latest AlertDialog, so
 * each check must follow the click that opened the dialog. Harness.run moves the app on, while
 * idle moves only the main looper's clock for the countdowns.
 */
package com.ixtario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Fault codes, ECU info, bike model, ABS codes and brake bleeding. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class DiagnosticsTest {

	/** Launches the app and accepts the agreement, as a user does on a first start. */
	static MainActivity start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		// Half a second is run before the agreement is taken as the latest dialog.
		Harness.run(0.5);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Harness.allow(activity);
		return activity;
	}

	/** Presses a dialog button and lets the app act on it. */
	static void click(AlertDialog d, int which) throws Exception {
		d.getButton(which).performClick();
		// 0.1 s of running follows each press, before the caller reads the next dialog.
		Harness.run(0.1);
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String title(AlertDialog d) {
		return shadowOf(d).getTitle().toString();
	}

	/** The rows of the fault-code list as it shows them. */
	static String rows(AlertDialog d) {
		ListView list = d.findViewById(R.id.list_error);
		StringBuilder out = new StringBuilder();
		// Each row view is built through the list's adapter and its code_title text is taken; the
		// texts are joined by spaces, so three codes give "P0130 P0118 P0999".
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.code_title)).getText())
					.append(' ');
		return out.toString().trim();
	}

	/** Runs the main looper on its clock alone (the dialogs' countdowns need no other thread). */
	static void idle(int seconds) {
		// idleFor moves the main looper's clock on by that many seconds and runs whatever falls
		// due; idle(0) runs only what is due now.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(seconds));
	}

	static String text(AlertDialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	@Test
	public void bikeModelIsPickedFromTheListAndKept() throws Exception {
		MainActivity activity = start();
		shadowOf(activity).clickMenuItem(R.id.menu_select);
		AlertDialog d = dialog();
		assertEquals(activity.getString(R.string.selectbike), title(d));
		ListView list = d.getListView();
		// the test bench (name ending in 3) and the one-letter entry are not offered
		assertEquals(19, list.getCount());
		// Entry 4 has a leading space, while the kept filter is "Ducati" without it, and the group
		// becomes 40.
		assertEquals(" Ducati", list.getItemAtPosition(4));
		// Nothing is checked before a pick; on reopening, the list shows position 4 checked.
		assertEquals(-1, list.getCheckedItemPosition());
		shadowOf(d).clickOnItem(4);
		click(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Ducati", MainActivity.bikeFilter);
		assertEquals(40, MainActivity.currentGroup);
		shadowOf(activity).clickMenuItem(R.id.menu_select);
		assertEquals(4, dialog().getListView().getCheckedItemPosition());
	}

	@Test
	public void faultCodesListWithDescriptionsAndBrowseThem() throws Exception {
		MainActivity activity = start();
		shadowOf(activity).clickMenuItem(R.id.menu_error);
		// no adapter: the read is asked for and nothing answers
		Harness.run(0.5);
		assertEquals(activity.getString(R.string.read_error), ShadowToast.getTextOfLatestToast());
		assertFalse(dialog().isShowing());
		// the codes as the session hands them over
		activity.loadLabels(Arrays.asList("P0130", "P0118", "P0999"));
		AlertDialog list = dialog();
		assertEquals(activity.getString(R.string.error_codes), title(list));
		assertEquals("P0130 P0118 P0999", rows(list));
		// no store install: the codes are shown but not offered for erasing
		assertFalse(list.getButton(AlertDialog.BUTTON_POSITIVE).isShown());
		// Tapping row 1 opens its detail; positive moves to the next code and neutral to the
		// previous one.
		shadowOf((ListView) list.findViewById(R.id.list_error)).performItemClick(1);
		AlertDialog detail = dialog();
		assertEquals("P0118", title(detail));
		assertEquals("Engine coolant temperature sensor circuit high input", shadowOf(detail).getMessage());
		click(detail, AlertDialog.BUTTON_POSITIVE);
		detail = dialog();
		assertEquals("P0999", title(detail));
		assertEquals(activity.getString(R.string.unknown), shadowOf(detail).getMessage());
		// the last code has no Next
		assertFalse(detail.getButton(AlertDialog.BUTTON_POSITIVE).isShown());
		click(detail, AlertDialog.BUTTON_NEUTRAL);
		detail = dialog();
		assertEquals("P0118", title(detail));
		click(detail, AlertDialog.BUTTON_NEUTRAL);
		// Two steps back land on P0130, the first code, which has no Previous button.
		assertEquals("O2 sensor circuit (bank 1 sensor 1)", shadowOf(dialog()).getMessage());
		assertFalse(dialog().getButton(AlertDialog.BUTTON_NEUTRAL).isShown());
	}

	@Test
	public void absDialogButtonsFollowTheCodesAndBleedingStartsAfterTheCountdown() throws Exception {
		MainActivity activity = start();
		activity.showAbsDialog();
		AlertDialog abs = dialog();
		// nothing from the unit yet: neither erase nor bleeding
		assertFalse(abs.getButton(AlertDialog.BUTTON_NEUTRAL).isEnabled());
		assertFalse(abs.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		// Gauge index 10 carries the ABS code count and index 11 the front wheel. A count of 0
		// enables bleeding only, 2 also enables erase, and 35.5 is shown as "35".
		activity.setGaugeValue(0, 10);
		assertEquals("0", text(abs, R.id.abs_dtc_val));
		assertFalse(abs.getButton(AlertDialog.BUTTON_NEUTRAL).isEnabled());
		assertTrue(abs.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		activity.setGaugeValue(2, 10);
		activity.setGaugeValue(35.5f, 11);
		assertTrue(abs.getButton(AlertDialog.BUTTON_NEUTRAL).isEnabled());
		assertEquals("35", text(abs, R.id.front_wheel_val));
		// bleeding: the warning first, then a 10 s countdown before the unit's first cycle
		click(abs, AlertDialog.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.abs_warn) + "\n", shadowOf(dialog()).getMessage());
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		AlertDialog bleed = dialog();
		assertEquals("10", text(bleed, R.id.test_msg));
		// The countdown falls by one per second: 10, then 7 after 3 s, then after 7 more s the
		// dialog of the first cycle.
		idle(3);
		assertEquals("7", text(bleed, R.id.test_msg));
		idle(7);
		AlertDialog step = dialog();
		assertEquals(activity.getString(R.string.bleed_progress), shadowOf(step).getMessage().toString().trim());
		// no Finish while the unit runs a cycle
		assertFalse(step.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled());
		assertEquals(1, MainActivity.bleedStep);
	}

	/** A store install, connected to the ECU stand-in as a user connects. */
	static MainActivity connect() throws Exception {
		// A store install, so the fault list offers erasing, unlike the test that runs without
		// one.
		RuntimeEnvironment.getApplication().getPackageManager().setInstallerPackageName("com.ixtario",
				"com.android.vending");
		Harness.plugAdapter(null);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		Harness.run(1);
		Harness.connect(activity);
		Harness.run(1);
		return activity;
	}

	@Test
	public void faultCodesAreReadFromTheEcuAndErased() throws Exception {
		MainActivity activity = connect();
		shadowOf(activity).clickMenuItem(R.id.menu_error);
		Harness.run(1);
		AlertDialog list = dialog();
		assertEquals("P0130 P0505 P0118", rows(list));
		shadowOf((ListView) list.findViewById(R.id.list_error)).performItemClick(1);
		assertEquals("Idle air control system", shadowOf(dialog()).getMessage());
		list.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// idle(0) runs what the erase click posted, which brings up the erasing dialog.
		idle(0);
		assertEquals(activity.getString(R.string.erasing_error), shadowOf(dialog()).getMessage().toString());
		Harness.run(1);
		// "----" is the single row shown when no codes remain.
		assertEquals("----", rows(dialog()));
		// read again: the ECU holds none now
		shadowOf(activity).clickMenuItem(R.id.menu_error);
		Harness.run(1);
		assertEquals("----", rows(dialog()));
		assertFalse(dialog().getButton(AlertDialog.BUTTON_POSITIVE).isShown());
	}

	@Test
	public void anEraseTheEcuDoesNotAnswerCanBeCancelledAfterItsWindow() throws Exception {
		MainActivity activity = start();
		// Called directly with a null dialog, as the erase button would be; with no adapter
		// nothing answers, and Cancel is off at 5 s and on by 7 s.
		new EraseClickListener(activity).onClick(null, AlertDialog.BUTTON_POSITIVE);
		AlertDialog erasing = dialog();
		idle(5);
		assertFalse(erasing.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled());
		idle(2);
		assertTrue(erasing.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled());
		click(erasing, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(MainActivity.ftdiControl.getErrorMessage(EcuResultCode.ERR_OFFON),
				shadowOf(dialog()).getMessage().toString().trim());
	}

	@Test
	public void ecuInfoShowsTheIdentification() throws Exception {
		MainActivity activity = connect();
		shadowOf(activity).clickMenuItem(R.id.menu_info_ecu);
		StringBuilder text = new StringBuilder(title(dialog()));
		// The title plus all the text under the dialog's window, gathered by Harness.describe;
		// each assert prints it if it fails.
		Harness.describe(dialog().getWindow().getDecorView(), text);
		String info = text.toString();
		assertTrue(info, info.contains("ZSTANDIN000000001"));
		assertTrue(info, info.contains("IAW 5AM ENGINE"));
		assertTrue(info, info.contains("MAP-A01"));
		assertTrue(info, info.contains("Downloads: 3"));
	}

	@Test
	public void absCodesErasedAndBrakesBled() throws Exception {
		MainActivity activity = connect();
		shadowOf(activity).clickMenuItem(R.id.menu_adj);
		AlertDialog adjust = dialog();
		int abs = -1;
		// The ABS entry is found by its text, so the test does not depend on its position; if it
		// is missing, abs stays -1.
		for (int i = 0; i < adjust.getListView().getCount(); i++)
			if ("ABS".equals(adjust.getListView().getItemAtPosition(i)))
				abs = i;
		shadowOf(adjust).clickOnItem(abs);
		click(adjust, AlertDialog.BUTTON_POSITIVE);
		Harness.run(1.5);
		AlertDialog dialog = dialog();
		// The simulated ECU's ABS unit holds one code, so erase is enabled.
		assertEquals("1", text(dialog, R.id.abs_dtc_val));
		assertTrue(dialog.getButton(AlertDialog.BUTTON_NEUTRAL).isEnabled());
		// erase: the dialog comes back with the unit's codes read again
		click(dialog, AlertDialog.BUTTON_NEUTRAL);
		Harness.run(1.5);
		dialog = dialog();
		assertEquals("0", text(dialog, R.id.abs_dtc_val));
		assertFalse(dialog.getButton(AlertDialog.BUTTON_NEUTRAL).isEnabled());
		// bleeding: warning, countdown, one cycle of the unit, then the next countdown
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		idle(10);
		Harness.run(1);
		AlertDialog between = dialog();
		assertEquals(activity.getString(R.string.bleed_pause), shadowOf(between).getMessage().toString().trim());
		click(between, AlertDialog.BUTTON_POSITIVE);
		// The number held at the pause must not change across 1.5 s of running.
		String held = text(between, R.id.test_msg);
		Harness.run(1.5);
		assertEquals(held, text(between, R.id.test_msg));
		// paused, the dialog stays and Continue goes on with the countdown
		assertTrue(between.isShowing());
		assertEquals(activity.getString(R.string.cont), between.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		click(between, AlertDialog.BUTTON_POSITIVE);
		Harness.run(1.5);
		// After Continue the count has moved on by exactly one in 1.5 s; for example, a held "8"
		// becomes "7".
		assertEquals(Integer.toString(Integer.parseInt(held) - 1), text(between, R.id.test_msg));
		// Negative ends the bleeding and returns to the ABS dialog, which still shows no codes.
		click(between, AlertDialog.BUTTON_NEGATIVE);
		Harness.run(1.5);
		dialog = dialog();
		assertEquals("0", text(dialog, R.id.abs_dtc_val));
		// close: back to the engine
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		Harness.run(2.5);
		// Closing the ABS dialog returns the session to command 0 with the ECU identified.
		assertEquals(0, MainActivity.currentCommand);
		assertTrue(EcuSession.identified);
	}
}

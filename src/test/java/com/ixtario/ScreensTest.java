/*
 * Launches the app's screens under Robolectric and checks what each answers: the agreement, the
 * glossary, the forum and access items, quitting, and the exhaust, table, help and purchase
 * screens. The location permission flow is also covered. launch builds MainActivity, latest and
 * click work the newest alert dialog, and started grants storage and accepts the agreement, which
 * most tests need first. Statics such as currentCommand, sessionPending and prices outlive an
 * activity, so the tests that change them set them back before they end.
 */
package com.ixtario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.widget.TextView;
import com.paypal.checkout.PayPalCheckout;
import com.paypal.checkout.order.OrderStatus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

/** Glossary, forum, access items, exit, agreement; the other screens; permissions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class ScreensTest {

	static MainActivity launch() {
		return Robolectric.buildActivity(MainActivity.class).setup().visible().get();
	}

	static AlertDialog latest() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/**
	 * Idling the main looper lets work posted by the click run before the test checks.
	 */
	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Launches past the agreement with storage allowed, as after a user's Accept. */
	static MainActivity started() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MainActivity activity = launch();
		click(latest(), AlertDialog.BUTTON_POSITIVE);
		Harness.run(0.5);
		return activity;
	}

	@Test
	public void agreementRefuseQuitsAcceptGoesOn() throws Exception {
		MainActivity first = launch();
		AlertDialog agreement = latest();
		// Not installed from the store: the title says it is the demo version.
		assertTrue(shadowOf(agreement).getTitle().toString().matches("IxtaRio v.* demo"));
		click(agreement, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(first.isFinishing());

		// Shown again on the next start (the version was not kept); Accept asks for storage first.
		MainActivity second = launch();
		assertTrue(latest().isShowing());
		click(latest(), AlertDialog.BUTTON_POSITIVE);
		// Without the storage grant, Accept asks for it with request code 8 and the app keeps
		// running.
		assertEquals(8, shadowOf(second).getLastRequestedPermission().requestCode);
		assertFalse(second.isFinishing());
	}

	@Test
	public void glossaryForumAndAccessItems() throws Exception {
		MainActivity activity = started();
		shadowOf(activity).clickMenuItem(R.id.menu_glossary);
		AlertDialog glossary = latest();
		assertEquals("Glossary", shadowOf(glossary).getTitle().toString());
		assertTrue(message(glossary).contains("ABS: anti-lock braking system"));
		click(glossary, AlertDialog.BUTTON_POSITIVE);
		assertFalse(glossary.isShowing());

		shadowOf(activity).clickMenuItem(R.id.menu_web_forum);
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://forum.example", browser.getDataString());

		// Secure access lasts until the next connect; unlock opens the default CAN session (10 81).
		shadowOf(activity).clickMenuItem(R.id.menu_secure_access);
		assertTrue(MainActivity.secureAccess);
		shadowOf(activity).clickMenuItem(R.id.menu_connect);
		assertFalse(MainActivity.secureAccess);
		// The protocol is saved and forced to 1 for resetState. Both statics are put back at the
		// end so later tests in this process start as before.
		int protocol = MainActivity.currentCommand;
		MainActivity.currentCommand = 1;
		activity.resetState(false);
		// The last adapter init command reflects the access mode: 021003 before unlock and 021081
		// after it.
		assertEquals("021003", last(activity.adapterInitCommands));
		shadowOf(activity).clickMenuItem(R.id.menu_unlock_access);
		activity.resetState(false);
		assertEquals("021081", last(activity.adapterInitCommands));
		MainActivity.currentCommand = protocol;
		MainActivity.sessionPending = false;
	}

	static String last(String[] list) {
		return list[list.length - 1];
	}

	@Test
	public void backKeyAsksThenQuits() throws Exception {
		MainActivity activity = started();
		activity.onBackPressed();
		AlertDialog exit = latest();
		assertTrue(message(exit).startsWith("Quit the application?"));
		click(exit, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());

		activity.onBackPressed();
		click(latest(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		// Quitting writes the Mode preference that the next start reads.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).contains("Mode"));
	}

	@Test
	public void exhaustScreenDrawsTensionAndLeavesOnSecondBack() throws Exception {
		MainActivity main = started();
		ActivityController<ExhaustActivity> controller = Robolectric.buildActivity(ExhaustActivity.class).setup().visible();
		ExhaustActivity exhaust = controller.get();
		assertEquals("Exhaust valve", ((TextView) exhaust.findViewById(R.id.exhaust_title)).getText().toString());
		ExhaustView view = exhaust.findViewById(R.id.ExhaustAdjust);
		// Open and closed positions at 180 deg (shown as 45), span 70 deg: correct, in green; span 79: loose, in red.
		ExhaustActivity.updateView(0, 128);
		ExhaustActivity.updateView(1, 128);
		ExhaustActivity.updateView(2, 50);
		// values[10] holds the span between the positions, 70 here.
		assertEquals(70, view.values[10]);
		assertEquals("Cable tension correct f012fc24", status(view));
		ExhaustActivity.updateView(2, 56);
		assertEquals("Cable too loose f0ff2424", status(view));

		// The first back only shows a toast; the second back finishes the screen.
		exhaust.onBackPressed();
		assertEquals("Press back again to leave.", ShadowToast.getTextOfLatestToast());
		assertFalse(exhaust.isFinishing());
		exhaust.onBackPressed();
		assertTrue(exhaust.isFinishing());
		// The result defaults to true when ERROR is absent, so false proves that the screen set
		// it.
		assertFalse(shadowOf(exhaust).getResultIntent().getBooleanExtra("ERROR", true));
		assertFalse(main.isFinishing());
	}

	/** The status line the view draws last, with its colour. */
	static String status(ExhaustView view) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		ShadowCanvas shadow = shadowOf(canvas);
		// The last drawn text event is taken as the status line; its colour is printed in hex.
		ShadowCanvas.TextHistoryEvent text = shadow.getDrawnTextEvent(shadow.getTextHistoryCount() - 1);
		return text.text + " " + Integer.toHexString(text.paint.getColor());
	}

	@Test
	public void tableScreenOpensAsTheAppStartsIt() throws Exception {
		MainActivity main = started();
		Intent intent = new Intent(main, TableActivity.class);
		TableActivity table = Robolectric.buildActivity(TableActivity.class, intent).setup().visible().get();
		Harness.run(1);
		assertNotNull(table.table);
		table.onBackPressed();
		assertTrue(table.isFinishing());
		// Leaving by back returns SAVE 0. The default of -1 shows when the extra is missing.
		assertEquals(0, shadowOf(table).getResultIntent().getIntExtra("SAVE", -1));
	}

	@Test
	public void helpScreenLoadsTheGivenPage() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpRegisterActivity.class)
				.putExtra("DOC", "file:///android_asset/help.html");
		HelpRegisterActivity help = Robolectric.buildActivity(HelpRegisterActivity.class, intent).setup().get();
		assertEquals("file:///android_asset/help.html", shadowOf(help.webView).getLastLoadedUrl());
		assertTrue(help.webView.getSettings().getJavaScriptEnabled());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(help).getResultCode());
	}

	@Test
	public void purchaseEndsUnpaid() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayPalActivity.class)
				.putExtra("MODE", 1).putExtra("CUSTOM", "account");
		// No price in this version: the checkout refuses the order, nothing is paid.
		PayPalActivity pay = Robolectric.buildActivity(PayPalActivity.class, intent).setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertPaid(pay, 0, 1);

		// With a price (as the licence server would give) the buyer cancels: still unpaid.
		MainActivity.prices = new String[] { "10.00", "25.00" };
		pay = Robolectric.buildActivity(PayPalActivity.class, intent).setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertPaid(pay, 0, 1);

		// Only a test's own approval pays: the capture completes the order.
		PayPalCheckout.approveNextCheckout();
		pay = Robolectric.buildActivity(PayPalActivity.class, intent).setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertPaid(pay, OrderStatus.COMPLETED.ordinal(), 1);
		MainActivity.prices = null;
	}

	/**
	 * Checks that the activity finished with these PAYED and MODE extras. Missing extras read as
	 * -1 and fail.
	 */
	static void assertPaid(Activity activity, int payed, int mode) {
		assertTrue(activity.isFinishing());
		assertEquals(payed, shadowOf(activity).getResultIntent().getIntExtra("PAYED", -1));
		assertEquals(mode, shadowOf(activity).getResultIntent().getIntExtra("MODE", -1));
	}

	@Test
	public void locationPermissionForGpsAndDeviceList() throws Exception {
		// GPS speed kept on from an earlier run: the start asks for the location permission (16).
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("GPS", 1).commit();
		com.ixtario.stub.ElmAdapter elm = Harness.plugAdapter(null);
		// No link left over from an earlier test in this process (the app's statics outlive an activity).
		MainActivity.bluetoothPending = MainActivity.autoMode = MainActivity.btConnected = false;
		// Location is denied before the start, so the start has to ask for it.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		MainActivity activity = started();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(16, request.requestCode);
		activity.onRequestPermissionsResult(16, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
		assertFalse(MainActivity.gpsEnabled);

		// Granted (GPS provider on): the check goes on, the GPS speed source is switched on.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		activity.onRequestPermissionsResult(16, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		assertTrue(MainActivity.gpsEnabled);
		assertEquals("GPS on", ShadowToast.getTextOfLatestToast());

		// Connecting with no saved adapter asks again (20); denied, no list opens; granted, it does.
		shadowOf(activity).clickMenuItem(R.id.menu_connect);
		Harness.run(0.5);
		request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(20, request.requestCode);
		// An empty result array counts as a refusal: no device list starts.
		activity.onRequestPermissionsResult(20, request.requestedPermissions, new int[] {});
		assertNull(nextStarted(activity));
		activity.onRequestPermissionsResult(20, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		Intent list = nextStarted(activity);
		assertEquals(DeviceListActivity.class.getName(), list.getComponent().getClassName());
		shadowOf(activity).receiveResult(list, Activity.RESULT_CANCELED, null);
		assertFalse(MainActivity.bluetoothPending);
		elm.stop();
	}

	/** The next screen the activity started, past the system's permission prompts. */
	static Intent nextStarted(Activity activity) {
		// Takes started screens off the queue and discards permission prompt intents. The screen
		// it returns is consumed too, so a second call sees only later starts.
		ShadowActivity.IntentForResult started;
		while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null)
			if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction()))
				return started.intent;
		return null;
	}
}

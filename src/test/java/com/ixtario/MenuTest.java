/*
 * Checks that every item shown in the options menu does something when no ECU is linked. walk
 * saves the page, starts the app, fills and gates the menu the way the action bar does, and
 * selects each visible enabled leaf in turn. For each item it records what happened: a new
 * dialog's title, a started screen's action, a permission request code, a changed item title, or
 * nothing. These answers are keyed by resource entry name in selection order, so the test compares
 * the map pages against one exact string each. Permission 20 is granted, and the device list it
 * opens is cancelled, so the next items start from the main screen.
 */
package com.ixtario;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The main menu as a whole: every item the menu gating shows answers when no ECU is connected. Its
 * own sandbox (graphics mode): the app starts with fresh statics, as in a new process, not with a
 * map or link that another test class left behind.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land")
public class MenuTest {

	/**
	 * Depth first. A hidden item is skipped together with its submenu; the enabled flag is checked
	 * only on leaves.
	 */
	static void leaves(Menu menu, List<MenuItem> out) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (!item.isVisible())
				continue;
			if (item.hasSubMenu())
				leaves(item.getSubMenu(), out);
			else if (item.isEnabled())
				out.add(item);
		}
	}

	/** Starts on the saved page, past the start-up, and selects each shown item: what it answers. */
	static Map<String, String> walk(int page) throws Exception {
		// The saved Mode decides which page the app opens on, so it is written before the launch.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("Mode", page).commit();
		// No link left over from an earlier test in this process (the app's statics outlive an activity).
		MainActivity.bluetoothPending = MainActivity.autoMode = MainActivity.btConnected = false;
		MainActivity activity = ScreensTest.started();
		Harness.run(1.6);
		// The platform's own menu, filled and gated as the action bar does it.
		Menu menu = new com.android.internal.view.menu.MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		List<MenuItem> items = new ArrayList<>();
		leaves(menu, items);
		Map<String, String> answers = new LinkedHashMap<>();
		for (MenuItem item : items) {
			// The dialog and permission request from before the selection are kept, so only new
			// ones count as this item's answer.
			Dialog before = ShadowDialog.getLatestDialog();
			ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
			String title = item.getTitle().toString();
			activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
			Harness.run(0.1);
			Dialog dialog = ShadowDialog.getLatestDialog();
			Intent started = ScreensTest.nextStarted(activity);
			ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
			// The checks run in order: a shown new dialog wins over a started screen, that over a
			// new permission request, and that over a title change.
			String answer = dialog != before && dialog.isShowing() ? "dialog " + shadowOf((AlertDialog) dialog).getTitle()
					: started != null ? "screen " + started.getAction()
					: request != asked ? "permission " + request.requestCode
					: !title.equals(item.getTitle().toString()) ? "title " + item.getTitle() : "nothing";
			// Request 20 is answered with a grant, the device list that then starts is named, and
			// it is closed with a cancel.
			if (request != asked && request.requestCode == 20) {
				// The user allows it, the device list opens, the user backs out of it.
				activity.onRequestPermissionsResult(20, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
				started = ScreensTest.nextStarted(activity);
				answer += ", screen " + started.getComponent().getShortClassName();
				shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
			}
			answers.put(activity.getResources().getResourceEntryName(item.getItemId()), answer);
			// Dismissing keeps this item's dialog from hiding or standing in for the next item's
			// answer.
			if (dialog != null)
				dialog.dismiss();
		}
		return answers;
	}

	@Test
	public void everyShownItemAnswers() throws Exception {
		// An adapter stub stays plugged in for both walks and is stopped at the end.
		com.ixtario.stub.ElmAdapter elm = Harness.plugAdapter(null);
		// Map page, no map: Connect asks for the location permission before the device list.
		assertEquals("{menu_connect=permission 20, screen .DeviceListActivity, menu_open=dialog IxtaRio, menu_select=dialog Select the motorcycle,"
				+ " menu_u_press=title mph, menu_u_temp=title °F, menu_glossary=dialog Glossary,"
				+ " menu_web_forum=screen android.intent.action.VIEW}", walk(0).toString());
		// Dashboard: the data log's Open log instead of the map items.
		assertEquals("{menu_connect=permission 20, screen .DeviceListActivity, menu_select=dialog Select the motorcycle, menu_data=dialog Logs,"
				+ " menu_u_press=title mph, menu_u_temp=title °F, menu_glossary=dialog Glossary,"
				+ " menu_web_forum=screen android.intent.action.VIEW}", walk(1).toString());
		elm.stop();
	}
}

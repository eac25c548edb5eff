/*
 * Persists the table zoom from TableView.tableModel in the default shared preferences of
 * MainActivity.appContext, which must be set before save runs.
 */
package com.ixtario;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Settings of the table editor kept with the app's preferences.
 */
public class AppSettings {
	// Stores the table zoom level under "Zoom"; now writes at once instead of in the background.
	public static void save(boolean now) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.appContext).edit();
		editor.putInt("Zoom", TableView.tableModel.zoomLevel);
		// commit blocks until the value is written and reports success; apply returns at once and
		// writes later.
		if (now)
			editor.commit();
		else
			editor.apply();
	}
}

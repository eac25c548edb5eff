/*
 * Full-screen, landscape-locked, title-less activity that hosts an ExhaustView and lets other code
 * push readings into it through the static updateView, which reaches the view that onCreate stores
 * in a static field. It can show over the lock screen. It leaves only after two back presses
 * within four seconds, returning RESULT_OK with ERROR set to false.
 */
package com.ixtario;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class ExhaustActivity extends Activity {
	static MainActivity mainActivity;
	/**
	 * Static so the static updateView can reach the current view; it is assigned in onCreate, and
	 * updateView relies on that having run.
	 */
	static ExhaustView exhaustView;
	private static boolean error;
	private long lastBackPressTime = 0;

	public static void updateView(final int entry, int val) {
		exhaustView.updateValue(entry, val);
	}

	public void onBackPressed( ) {
		// A first press, or one more than 4000 ms after the last, only shows the hint. For
		// example, presses at 10000 and 12000 ms finish the activity, since 14000 is not below
		// 12000.
		if (lastBackPressTime + 4000 < System.currentTimeMillis()) {
			String str = this.getText(R.string.press_back).toString();
			
			lastBackPressTime = System.currentTimeMillis();
			mainActivity.showMessage(str, 2, true); 
		} else {
			error = false;
			Intent intent = new Intent();
			intent.putExtra("ERROR", error);
			setResult(RESULT_OK, intent);
			ExhaustActivity.this.finish();
		}
	}
	
	/**
	 * Neither override calls super, so the framework's default saving and restoring of view state
	 * is skipped.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.exhaust_bar);		
		setFinishOnTouchOutside(false);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);		 
		if (Build.VERSION.SDK_INT > 20) {
	        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	    }
		// orientationMode 1 gives landscape, 2 gives reverse landscape, and any other value
		// follows the sensor between the two.
		switch (MainActivity.orientationMode) {
		case 1:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
 			break;
		case 2:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			break;
		default:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		String []deviceNames = this.getResources().getStringArray(R.array.reset_devices);		
		String deviceName = deviceNames[2];	
		TextView titleView = (TextView) findViewById(R.id.exhaust_title);
		titleView.setText(deviceName);
		exhaustView = (ExhaustView) findViewById(R.id.ExhaustAdjust);
		exhaustView.setExhaustActivity(this);
		// Valid only if ExhaustView.setMainActivity ran before this activity was created.
		mainActivity = ExhaustView.mainActivity;
		error = true;
	}
}

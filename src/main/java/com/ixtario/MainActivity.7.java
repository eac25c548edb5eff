package com.ixtario;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.comm.link.Link;
import com.comm.link.LinkService;
import java.util.ArrayList;
import java.util.List;

@SuppressLint({"DefaultLocale", "HandlerLeak"})
public class MainActivity extends Activity implements
		Animation.AnimationListener {

	// Activity's global variable declaration
	// ------------------------------------------------------------------
	static boolean debugLogging;
	static boolean tpmsMode;
	private static int channelCode;
	static boolean connectionLost;
	static String brand;
	static boolean connecting;
	public static LinkService linkService;
	public static int[] columnIndexMap; // Translate holder to column index
	public static String[] bikeNames;
	static boolean gpsEnabled;
	static SensorView sensorView;
	static ByteSearch connectionManager;
	static ThrottleView boostGauge;
	static LedBar ledBar;
	public static byte[] dataBuffer;
	public static int currentGroup;
	public static int dataValue;
	public static int retryCount;
	public static int logSelection;
	public static boolean hasExtendedRange;
	public static int screenWidth;
	public static int screenHeight;
	public static int layoutVariant;
	public static boolean dataReady2;
	public static boolean eraseConfirmed;
	public static boolean bleedRunning;
	static boolean[] channelFlags;
	public static String calibrationId;
	public static String ecuName;
	public static String bikeFilter;
	private static boolean hasExtras;
	private static boolean initialized = false;
	static boolean autoConnect = false;
	private static boolean active = false;
	public static boolean autoMode = false;
	public static boolean errorDialogOpen = false;
	public static int ecuId = -1;
	public static int rowCursor = 0; // Row cursor for fuel table or option
										// index
	public static int baseValue = 0; // Currently selected parameter index
	public static int cycleCount = 0;
	public static int infoSourceIndex = 0;
	public static int cursorLimit = 0;
	public static int mode = 0;
	public static int colorMask = 0;
	public static int frameLength = 120;
	public static int deviceState = 0;
	public static float calibrationFactor = 108.0F;
	public static byte[] txBuffer = new byte[1];
	public static byte[] rxBuffer = new byte[1];
	public static boolean displayFlag = false;
	public static boolean eraseRequested = false;
	public static boolean checksumOk = true;
	public static boolean autoSync = true;
	private static boolean menuReady = false;
	public static int[] channelTypes;

	// Other requirements -----------------------------------------------------

	Toast toast;
	private MenuItem mapItem;
	private float[] cachedPlot;
	int channelIndex;
	private MenuItem editItem;
	private MenuItem adjItem;
	private MenuItem logMenuItem;
	private MenuItem errorMenuItem;
	private MenuItem fglobalItem;
	AlertDialog dialog;
	AlertDialog activeDialog;
	Dialog progressDialog;
	ProgressBar progressBar;
	TextView percentView;

	// Animation variables
	Animation animation;
	Animation fadeAnimation;

	// Activity's layout view declaration
	TableView tableView;
	GaugeMeter gaugeMeter;
	GaugeRpm gaugeRpm;
	StatusBar statusBar;

	String description;
	String ecuInfo;
	ErrorListAdapter deviceAdapter;
	String currentTitle;
	Link bluetoothLink = null;
	private boolean firstRun = true;
	private boolean paused = false;
	private boolean busy2 = false;
	boolean restartPending = false;
	private ViewGroup dialogParent = null;
	private boolean connectEnabled = false;
	String[] errorLines;
	List errorCodes;

	// -------------- End of global variable
	// declaration--------------------------------------------

	private int selectTrimIndex() {
		int idx = 0;
		// With autoSync the key is 0, which matches no case, so only the defaults apply.
		int key = autoSync ? 0 : channelTypes[columnIndexMap[baseValue]];
		cursorLimit = -1;

		// packedIndex holds decimal digit pairs. For 120305 the low pair gives 5, the middle pair
		// gives 3 and the digits above 10000 give 12. When packedIndex is 0 or less, or the key
		// has no case, the result is 0 and cursorLimit stays -1.
		if (OptionTable.packedIndex > 0) {
			switch (key) {
			case 9:
				cursorLimit = 0;
				idx = OptionTable.packedIndex % 100;
				break;
			case 10:
				cursorLimit = checksumOk ? 0 : 4;
				idx = OptionTable.packedIndex % 100;
				rowCursor = cursorLimit != 0 ? 1 : 0;
				break;
			case 11:
				cursorLimit = 0;
				idx = OptionTable.packedIndex % 100;
				rowCursor = 0;
				break;
			case 12:
				cursorLimit = checksumOk ? 0 : 4;
				idx = OptionTable.packedIndex % 100;
				rowCursor = cursorLimit != 0 ? 1 : 0;
				break;
			case 13:
				cursorLimit = checksumOk ? 0 : 2;
				idx = OptionTable.packedIndex % 100;
				rowCursor = cursorLimit != 0 ? 2 : 0;
				break;
			case 14:
				cursorLimit = checksumOk ? 0 : 6;
				idx = OptionTable.packedIndex % 100;
				rowCursor = cursorLimit != 0 ? 3 : 0;
				break;
			case 19:
			case 20:
			case 21:
			case 22:
				cursorLimit = 0;
				idx = OptionTable.packedIndex / 100 % 100; // Extract second index
				break;
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
				cursorLimit = 0;
				idx = OptionTable.packedIndex / 100 % 100; // Extract second index
				break;
			case 83:
			case 84:
			case 85:
			case 86:
				cursorLimit = 0;
				idx = OptionTable.packedIndex / 10000; // Extract upper digits
				break;
			}
		}
		return idx;
	}

	private void resetLogData() {
		// Only the upper nibble of the first type byte is kept and moved up 12 bits, so 0xA5 gives
		// 0xA0000.
		ByteSearch.configure(((ByteSearch.typeBytes[0] & 0xF0) << 12), ecuId);
		for (int j = 0; j < dataBuffer.length; j++) { // Clear only data
			dataBuffer[j] = 0; // value
		}
		updateMenu();
		infoSourceIndex = 0; // Back to the full parameter list
		// The buffer is cleared and the full list restored before the channel is reapplied, so the
		// channel is set up from zeroed data.
		configureChannel(baseValue);
		ecuInfo = null;
		description = null;
	}

	private void toggleUnits() {
		// This does nothing until the options menu has created adjItem.
		if (adjItem != null) {
			// The trim row cursor depends on checksumOk in selectTrimIndex, so both cursors are
			// reset whenever it flips.
			checksumOk = !checksumOk;
			adjItem.setChecked(checksumOk); // For the ease of menu use
			cursorLimit = 0;
			rowCursor = 0; // Reset row index

			// The channel is only reapplied when a sub-list is open. The full list keeps its
			// current setup.
			if (infoSourceIndex > 0) {
				configureChannel(infoSourceIndex);
			}
		}
	}

	/*
	 * Shows the trim selection dialog with its two check items
	 */
	private void getCheckedItems() {
		// Any open dialog is closed first, so activeDialog refers to only one dialog.
		cancelCurrentDialog();

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		String title1 = getText(R.string.menu_trim).toString();

		dialog.setTitle(title1);
		boolean[] itemSelected = { OptionTable.trimFlags[0] == 1,
				OptionTable.trimFlags[1] == 1 };
		final CharSequence[] book = { OptionTable.names[0], OptionTable.names[1] };
		String[] btnName = getResources().getStringArray(R.array.btn_alert);
		// The same itemSelected array goes to both listeners, so the save button sees the ticks
		// made in the list.
		dialog.setMultiChoiceItems(book, itemSelected,
				new TrimChoiceListener(this, itemSelected));
		dialog.setPositiveButton(btnName[1], new TrimSaveListener(this,
				itemSelected));
		dialog.setNegativeButton(btnName[0], new TrimCancelListener(this));

		activeDialog = dialog.create();
		activeDialog.show();
	}

	private void showLogDialog2() {
		int maxCount = sensorView.lastIndex;
		boolean[] logFlag = sensorView.logFlags;
		short[] dataEntry = sensorView.entries;
		short[] listMap = sensorView.mapping;
		String[] nameList = sensorView.names; // Data item
		int selectItemId = 0, listLength = 0; // Selected item count

		ArrayList<CharSequence> subItems = new ArrayList<CharSequence>();
		ArrayList<Integer> logId = new ArrayList<Integer>();

		// Only entries with data advance the name index
		for (int i = 0, k = 0; i < dataEntry.length; i++) {
			if (dataEntry[i] > 0) {
				if (listMap[i] != -1) {
					subItems.add(nameList[k]);
					logId.add(k);
					selectItemId++;
				}
				if (k == maxCount) {
					break;
				} else {
					k++;
				}
			}
		}

		listLength = selectItemId;
		boolean[] itemSelected = new boolean[listLength];
		final CharSequence[] listItem = subItems.toArray(new CharSequence[subItems
				.size()]);

		// itemSelected lines up one-to-one with subItems, taking each flag through the saved
		// logId.
		int k = 0;
		for (int i = 0; i < subItems.size(); i++) {
			itemSelected[k++] = logFlag[logId.get(i)];
		}

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		String btnName[];
		btnName = getResources().getStringArray(R.array.btn_alert);
		String title1 = getText(R.string.log_list).toString();
		dialog.setTitle(title1);

		dialog.setMultiChoiceItems(listItem, itemSelected,
				new LogChoiceListener(this));

		dialog.setCancelable(true);
		dialog.setPositiveButton(btnName[1], new LogSaveListener(this,
				subItems, logId, logFlag, itemSelected));
		dialog.setNegativeButton(btnName[0], new LogCancelListener(this));
		dialog.create().show();
	}

	private void updateModeViews() {
		boolean visible = mode == 0;
		boolean sensors = mode == 3;

		colorMask = 65535;
		String title = getText(R.string.app_name).toString();
		getActionBar().setTitle(title);

		int data = visible ? View.VISIBLE : View.INVISIBLE;
		tableView.setVisibility(data);

		// Gauges show only in modes 1 and 2. Mode 0 shows the table and mode 3 the sensors.
		int gauge = visible | sensors ? View.INVISIBLE : View.VISIBLE;
		gaugeMeter.setVisibility(gauge);
		gaugeRpm.setVisibility(gauge);

		int sensor = sensors ? View.VISIBLE : View.INVISIBLE;
		sensorView.setVisibility(sensor);

		String info = null;
		layoutVariant = 0;

		switch (mode) {
		case 1:
			info = tpmsMode ? null : getText(R.string.dashboard).toString();
			break;
		case 2:
			info = getText(R.string.adjustment).toString();
			gaugeRpm.markerEnabled = false;
			break;
		case 3:
			info = getText(R.string.sensors).toString();
			break;
		}

		// TPMS on the dashboard refreshes every 1000. Otherwise the currentGroup value is used.
		setRefreshInterval(tpmsMode && mode == 1 ? 1000 : currentGroup);
		refreshStatus();

		boostGauge.setValue(0.0F, false);
		statusBar.update(info, !displayFlag, tpmsMode);
		gaugeRpm.setAngleShow(mode == 1 & gpsEnabled);
		gaugeRpm.setDeviceState(deviceState, mode == 1 && !autoMode);
		sensorView.setDeviceState(deviceState, !autoMode);

		if (mapItem != null) {
			mapItem.setEnabled(visible);
		}
		if (editItem != null) {
			editItem.setEnabled(visible);
		}
		invalidateOptionsMenu();
	}

	private void layoutViews() {
		// The RPM gauge takes the smaller of 3/4 of the height and 9/20 of the width. On a
		// 1280x720 screen that is min(540, 576) = 540, giving a spare margin of (1280 - 1080) / 4
		// = 50.
		int rpmSize = Math.min(screenHeight * 3 / 4, screenWidth * 9 / 20);
		int spaceMarginMax = 0;
		if (screenWidth > (2 * rpmSize)) {
			spaceMarginMax = (screenWidth - (2 * rpmSize)) / 4;
		}

		RelativeLayout.LayoutParams mapParam = new RelativeLayout.LayoutParams(
				screenWidth, screenHeight);
		mapParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mapParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		tableView.setLayoutParams(mapParam);

		// RPM gauge vertically centred, pushed to the right by its left margin
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				rpmSize, rpmSize);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// With 1280 and 540 this puts the RPM gauge at 685 and the meter below at 55, so the two
		// sit symmetrically.
		int left = screenWidth - (5 + rpmSize + spaceMarginMax);
		params.setMargins(left, 5, 5, 5);
		gaugeRpm.setLayoutParams(params);

		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
				rpmSize, rpmSize);
		params2.addRule(RelativeLayout.CENTER_VERTICAL);
		params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		left = 5 + spaceMarginMax;
		params2.setMargins(left, 5, 5, 5); // Distance from left
		gaugeMeter.setLayoutParams(params2);

		RelativeLayout.LayoutParams sensorPram = new RelativeLayout.LayoutParams(
				screenWidth, screenHeight);
		sensorPram.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		sensorPram.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		sensorView.setLayoutParams(sensorPram);

		RelativeLayout.LayoutParams statusParam = new RelativeLayout.LayoutParams(
				screenWidth, screenHeight);
		statusParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		statusParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		statusParam.setMargins(5, 5, 5, 5);

		statusBar.setLayoutParams(statusParam);

		RelativeLayout.LayoutParams ledParam = new RelativeLayout.LayoutParams(
				screenWidth, screenHeight);
		ledParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		ledParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		ledParam.setMargins(5, 5, 5, 5);
		ledBar.setLayoutParams(ledParam);
	}

	final void runGaugeSweep() {
		if (!autoMode) {
			// The maximum is set before the reset and before the sweep thread starts, so the sweep
			// runs against the new limit.
			int kMax = deviceState == 1 ? 186 : 299;
			gaugeRpm.maxValue = kMax; // Set max
			gaugeRpm.reset(false, false, true);
			Thread t = new Thread(new GaugeSweepTask(this));
			t.start();
		}
	}

	private void dismissDialogs() {
		if (toast != null) {
			toast.cancel();
		}
		if (dialog != null) {
			dialog.cancel();
		}
	}

	private void showErrorCodesDialog() {
		if (toast != null) {
			toast.cancel();
		}
		cancelCurrentDialog();
		errorDialogOpen = false;
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		String lb = getText(R.string.error_codes).toString();
		dialog.setTitle(lb);

		// Any FI state picks the FI icon, otherwise MIL is used. An active ABS state overrides
		// both.
		int icon = (EcuSession.fiActive | EcuSession.fiPending | EcuSession.fiStored) ? R.drawable.fi
				: R.drawable.mil;
		if (EcuSession.absActive) {
			icon = R.drawable.abs;
		}
		dialog.setIcon(icon);

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.code_error, dialogParent);

		dialog.setView(view);
		dialog.setCancelable(true);

		ListView lv = (ListView) view.findViewById(R.id.list_error);
		deviceAdapter = new ErrorListAdapter(this, errorCodes);
		lv.setAdapter(deviceAdapter);
		lv.setOnItemClickListener(new ErrorItemClickListener(this));

		// An empty list gets a single placeholder row and no erase button. The erase button
		// appears only for real codes and only while displayFlag is set.
		if (errorCodes.isEmpty()) {
			String help = getText(R.string.no_error).toString();
			errorCodes.add(new ErrorCode2(null, "----", help));
		} else {
			if (displayFlag) {
				String text = getText(R.string.erase).toString();
				dialog.setPositiveButton(text, new EraseClickListener(this));
			}
		}

		String text = getText(R.string.close).toString();
		// Alert dialog button
		dialog.setNegativeButton(text, new CloseClickListener(this));

		// The placeholder is added after the adapter is built, so the adapter is told about the
		// change here.
		deviceAdapter.notifyDataSetChanged();
		activeDialog = dialog.create();
		activeDialog.show();
	}

	/**
	 * Check whether a version string such as "v4.3" is at least version 4.3
	 *
	 * @param ver
	 *            The version string to be analyzed
	 * @return True if version supported and otherwise false
	 */
	private boolean isVersionSupported(String ver) {
		// A worked example: "v4.30" gives major 4 and then only the first digit after the dot, 3,
		// so 4 * 10 + 3 = 43 is supported. "v4.25" gives 42 and is not. Text that is not a number
		// ends in the catch and returns false.
		int verOffset = ver.indexOf("v") + 1;
		int thisVer;
		int thatVer;
		int supported = 43;

		if (verOffset > 0) {
			try {
				// The text must run more than three characters past the 'v', so "v4.3" itself is
				// rejected here.
				if (ver.length() > verOffset + 3) { // Must have at least
													// vx.xx or similar
					String verStr = ver.substring(verOffset, ver.length());
					int k = verStr.indexOf(".");
					if (k > 0) {
						int major = Integer.valueOf(verStr.substring(0, k));
						thisVer = Integer.valueOf(verStr.substring(k + 1, k + 2));
						thatVer = (major * 10 + thisVer); // Combined value
															// into one number
						return thatVer >= supported; // Check support
					}
				}
			} catch (Exception ex) {
				if (debugLogging) {
					Log.e("MainActivity", Log.getStackTraceString(ex));
				}
			}
		}
		return false;
	}

	private void parseEcuInfo() {
		channelIndex = -1;
		frameLength = 0;

		// brand is only read when it has exactly 8 characters. Characters 2-4 become the factor
		// and 5-7 the frame length, so "xx108120" gives 108.0 and 120. If the parse fails,
		// frameLength stays at the 0 set above.
		if (brand != null && brand.length() == 8) {
			try {
				calibrationFactor = Float.valueOf(brand.substring(2, 5));
				frameLength = Integer.valueOf(brand.substring(5, 8));
			} catch (Exception ex) {
				if (debugLogging) {
					Log.e("MainActivity", Log.getStackTraceString(ex));
				}
			}
		}
		// brand is set to "0" after every call, so a brand string is parsed at most once.
		brand = "0";

		int tempEcuId = 0;
		String ecuData = "";
		if (!bikeFilter.equals("")) {
			// The last entry of the array is not searched
			for (; tempEcuId < bikeNames.length - 1; tempEcuId++) {
				if (bikeNames[tempEcuId].startsWith(bikeFilter)) {
					ecuData = bikeNames[tempEcuId];
					break;
				}
			}

			// Map the character after ':' to an ECU id
			int k = ecuData.indexOf(":");
			if (k > 0) {
				channelIndex = tempEcuId;
				tempEcuId = "0123456789ABCDEFGHIJKL"
						.indexOf(ecuData.substring(k + 1));
			}
		} else {
			tempEcuId = -1;
		}
		applyMode(tempEcuId, true);
	}

	// Layout failures are swallowed and only logged when debugLogging is on.
	private void layoutViewsSafely() {
		try {
			layoutViews();
		} catch (Exception ex) {
			if (debugLogging) {
				Log.e("MainActivity", Log.getStackTraceString(ex));
			}
		}
	}

	/**
	 * Configure and apply the set of parameters required for a channel
	 *
	 * @param idx
	 *            - Index of the parameter in the column index map
	 */
	private void configureChannel(int idx) {
		// Nothing is configured until both a mode and an ECU id have been chosen.
		if (mode < 0 | ecuId < 0)
			return;

		channelCode = 0; // Reset
		String[] axisNames = getResources().getStringArray(R.array.unit_axis);

		String levelCode = "0";
		int subtype = 0;
		boolean extras = false;

		int index = columnIndexMap[idx];
		hasExtendedRange = false;
		busy2 = false;

		int ecuClass = ecuId & 0xFF00;
		connectEnabled = true;

		// Class 3072 of the high byte of ecuId turns connecting off for every channel type. Case
		// 40 also turns it off. The first updateMenu call shows this before the switch runs.
		if (ecuClass == 3072) {
			connectEnabled = false;
		}
		updateMenu();

		// Only the low 6 bits of the channel type choose the case, so a type of 0x44 is handled
		// like 4. Any value without a case keeps the defaults below.
		switch (channelTypes[index] & 0x3f) {

		case 4:
			subtype = 8;
			extras = false;
			channelCode = 1028;
			calibrationId = "";
			ecuName = axisNames[1];
			levelCode = "0";
			break;

		case 5:
			channelCode = 1285;
			calibrationId = "";
			ecuName = axisNames[1];
			subtype = 5;
			extras = false;
			levelCode = "0";
			break;

		case 6:
			subtype = 6;
			channelCode = 1542;
			calibrationId = axisNames[1];
			ecuName = "";
			levelCode = "2";
			extras = true;
			break;

		case 7:
			subtype = 7;
			extras = false;
			channelCode = 1799;
			calibrationId = "";
			ecuName = axisNames[2];
			levelCode = "2";
			break;

		case 8:
			subtype = 8;
			extras = false;
			channelCode = 2056;
			calibrationId = "";
			ecuName = axisNames[2];
			levelCode = "2";
			break;

		case 9:
		case 10:
			channelCode = 2314;
			calibrationId = axisNames[1];
			ecuName = "";
			levelCode = ecuId < 16 ? "1" : "0";
			subtype = 0;
			extras = true;
			break;

		case 11:
		case 12:
		case 13:
		case 14:
			channelCode = 2830;
			calibrationId = axisNames[1];
			ecuName = "";
			hasExtendedRange = true;
			levelCode = "0";
			extras = true;
			subtype = 0;
			break;

		case 15:
		case 16:
		case 17:
		case 18:
			subtype = 1;
			channelCode = 3858;
			calibrationId = axisNames[1];
			ecuName = "";
			levelCode = "0";
			extras = true;
			break;

		case 19:
		case 20:
		case 21:
			subtype = 10;
			channelCode = OptionTable.extendedBase ? 4886 : 4885;
			calibrationId = axisNames[1];
			ecuName = "";
			levelCode = "1";
			extras = true;
			break;

		case 22:
			subtype = OptionTable.extendedBase ? 10 : 1;
			channelCode = OptionTable.extendedBase ? 4886 : 5654;
			calibrationId = axisNames[1];
			ecuName = "";
			extras = true;
			levelCode = "1";
			break;

		case 23:
			channelCode = 5911;
			calibrationId = axisNames[1];
			ecuName = "";
			levelCode = "2";
			subtype = 0;
			extras = true;
			break;

		case 24:
			subtype = 3;
			channelCode = 6168;
			calibrationId = "";
			ecuName = axisNames[0];
			extras = false;
			levelCode = "0";
			break;

		case 25:
			subtype = 9;
			channelCode = 6425;
			calibrationId = axisNames[1];
			ecuName = "";
			extras = true;
			levelCode = "0";
			break;

		case 26:
		case 27:
			subtype = 8;
			extras = false;
			channelCode = 6683;
			calibrationId = "";
			ecuName = axisNames[3];
			levelCode = "1";
			break;

		case 28:
		case 29:
			subtype = 6;
			extras = true;
			channelCode = 7197;
			calibrationId = axisNames[1];
			ecuName = "";
			levelCode = "1";
			break;

		case 30:
			channelCode = 7710;
			calibrationId = axisNames[1];
			ecuName = "";
			subtype = 6;
			levelCode = "1";
			extras = true;
			break;

		case 31:
			subtype = 0;
			channelCode = 7967;
			calibrationId = axisNames[1];
			ecuName = "";
			levelCode = "0";
			extras = true;
			break;

		case 32:
			subtype = 0;
			channelCode = 8224;
			calibrationId = axisNames[1];
			ecuName = "";
			levelCode = "0";
			extras = false;
			break;

		case 36:
		case 37:	subtype = 10;channelCode = 9253;calibrationId = axisNames[1];ecuName ="";levelCode ="1";extras =false;break;
		case 38:	subtype =6;channelCode =9766;calibrationId =axisNames[1];ecuName ="";levelCode ="1";extras =false;break;
		case 40:
			channelCode = 10280;
			calibrationId = axisNames[1];
			ecuName = "";
			levelCode = "0";
			connectEnabled = false;
			extras = false;
			subtype = 0;
			break;

		case 41:
			channelCode = 10537;
			calibrationId = axisNames[1];
			ecuName = "";levelCode ="0";extras =false;subtype = 0;break;

		case 42:
		case 43:
		case 44:
		case 45:
			channelCode = 10797;
			calibrationId = axisNames[1];
			ecuName = "";
			levelCode = "0";
			extras = false;
			subtype = 4;
			break;

		case 49:
			channelCode = 12593;
			calibrationId = "";
			ecuName = axisNames[0];
			levelCode = "0";
			extras = false;
			subtype = 2;
			break;

		case 50:
			channelCode = 12850;
			calibrationId = axisNames[1];
			ecuName = "";
			levelCode = "0";
			extras = true;
			subtype = 0;
			break;

		case 51:
		case 52:
		case 53:
		case 54:
			channelCode = 13110;
			calibrationId = axisNames[1];
			ecuName = "";
			levelCode = "1";
			subtype = 0;
			extras = true;
			break;

		case 55:
		case 56:
			channelCode = 14136;
			calibrationId = axisNames[1];
			ecuName = "";
			levelCode = "0";
			extras = true;
			subtype = 0;
			break;

		default:
			levelCode = "0";
			extras = false;
			subtype = 0;
			break;
		}

		// axisInfo holds three entries per column index: x, y and z.
		CsvExporter.xAxis = OptionTable.axisInfo[index * 3];
		CsvExporter.yAxis = OptionTable.axisInfo[index * 3 + 1];
		CsvExporter.zAxis = OptionTable.axisInfo[index * 3 + 2];

		if (infoSourceIndex == 0) { // If full list get description from here
			CsvExporter.title = OptionTable.names[baseValue];
		} else {
			// With a sub-list open and the adjustment off, type 32 (channelCode 8224) takes its
			// title from ftrim_name at rowCursor. Class 176 ECUs use the second block of four
			// names.
			int ee = (ecuId & 0xfff0) == 176 ? 4 : 0;
			String[] tpAdjust = getResources().getStringArray(
					R.array.ftrim_name);
			if (checksumOk || channelCode != 8224)
				CsvExporter.title = OptionTable.names[infoSourceIndex];
			else
				CsvExporter.title = tpAdjust[ee + rowCursor];
		}
		connectionManager.setup(levelCode, channelTypes[index],
				subtype, ecuId);

		// The buffers are only reallocated when the length changes, so calls with the same length
		// keep the existing arrays. They are checked after connectionManager.setup and read the
		// CsvExporter lengths at that point.
		if (txBuffer.length != CsvExporter.txLength) {
			txBuffer = new byte[CsvExporter.txLength];
		}
		if (rxBuffer.length != CsvExporter.rxLength) {
			rxBuffer = new byte[CsvExporter.rxLength];
		}
		if (cachedPlot != null) {
			int plotId = (int) cachedPlot[0];
			int plotType = (int) cachedPlot[1];
			// A cached plot only counts when its id equals cycleCount * 10 + subIndex, for example
			// 3 and 2 give 32.
			boolean samePlot = plotId == cycleCount * 10 + OptionTable.subIndex;
			busy2 = isInRange(plotType) & samePlot;
		}
		hasExtras = extras;
		// updateMenu runs again so the menu reflects hasExtras and busy2 as set above.
		updateMenu();
	}

	private void reconnect(boolean b) {
		dismissDialogs();
		applyScaling();
		connecting = b;
		// The non-short-circuit '|' always calls hasPendingWork(), even when b is true.
		if (!hasPendingWork() | b) {
			showFileChooser();
		} else {
			setDialogMode(2);
		}
	}
}

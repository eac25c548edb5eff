package com.ixtario;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

@SuppressLint({ "DefaultLocale", "HandlerLeak" })
public class MainActivity extends Activity implements Animation.AnimationListener {

	static boolean debugLog;
	static boolean tpmsMode;
	private static String[] sensorNames;
	private static int storedIndex;
	private static long lastEventTime;
	private static long lastLogTime;
	private static long lastTime;
	private static boolean dashboardFlag;
	static int selectedOption;
	static int selectedValue;
	static String m_brand;
	private static String lastText;
	static int screenIndex;
	public static Context appContext;
	public static boolean adjustMode;
	static String ecuCodes;
	public static int[] bitMasks;
	public static int[] cellBitsFiltered;
	static SensorView m_sensors;
	static SpeedGauge m_gauge;
	static LedBar m_led;
	protected static boolean editMode;
	public static int bleedStep;
	public static Typeface typeface;
	public static int sdkVersion;
	public static int currentGroup;
	public static int retryCount;
	protected static boolean sessionPending;
	protected static boolean pendingD;
	protected static boolean pendingE;
	protected static boolean pendingF;
	protected static boolean errorFlag;
	public static int protocol;
	public static int currentCommand;
	public static int pendingTestA;
	public static int pendingTestB;
	public static int pendingState;
	public static int tpmsFlags;
	public static int tpmsDialogState;
	public static boolean activeFlag2;
	public static boolean eraseConfirmed;
	public static boolean bleedRunning;
	public static boolean logOn;
	public static boolean tpsSetPending;
	static boolean[] flags;
	public static String hardwareId;
	private static TextView testMessageView;
	private static String logHeader;
	public static FileOutputStream rawStream;
	public static OutputStreamWriter logWriter;
	public static OutputStreamWriter rawWriter;
	private static String[] labels;
	static boolean bluetoothPermission = false;
	private static boolean gpsSettingsShown = false;
	static boolean started = false;
	private static boolean stopped = false;
	private static boolean initDone = false;
	public static boolean awaitingBusInit = false;
	public static boolean autoMode = false;
	public static boolean errorDialogOpen = false;
	public static boolean milesUnit = false;
	public static boolean tempUnit = false;
	public static boolean checksumEnabled = false;
	public static int mode = 0;
	public static int colorMask = 0;
	public static int frameLength = 120;
	public static int deviceState = 0;
	public static float calibrationFactor = 108.0F;
	public static boolean displayFlag = false;
	public static boolean refreshFlag = false;
	public static boolean unsupportedA = false;
	public static boolean unsupportedB = false;
	public static boolean testPaused = false;
	public static boolean selectionPending = false;
	public static boolean progressRunning = false;
	protected static final String rawLogPath;
	private boolean pendingFlag;
	boolean dataSent;
	private float moveX;
	int channelIndex;
	private int loopIndex;
	AlertDialog alertDialog;
	Dialog progressBar;
	Animation animFadeInQ;
	GaugeMeter gaugeMeter;
	GaugeRpm gaugeRpm;
	StatusBar statusBar;
	GpsTracker commandSender;
	String currentCommand2;
	String[] altCommandNames2;
	String selectedName;
	private String requestedCommand;
	public BluetoothConnection bluetoothService = null;
	private boolean firstRun = true;
	private boolean connectionLost = false;
	boolean flagC = false;
	boolean flagD = false;
	private ViewGroup parent2 = null;
	int listPosition = 0;
	String[] defaultCommands, commandSet20, commandSet1, commandSet1Alt,
			commandSet2, commandSet11, commandSet14, commandSet16, commandSet3,
			commandSet4, commandSet5, commandSet6, commandSet8;
	List errorCodes;

	protected static final String TAG = "MainActivity";
	protected static final int REQUEST_CODE_PERMISSION_LOCATION = 0x10;

	public void startTestSession(boolean start, boolean sessionFlag, int testType) {

		dashboardFlag = false;

		boolean cond = gaugeRpm.busy | testType == 8;

		if (start) {
			// 186 when deviceState is 1, otherwise 299.
			gaugeRpm.maxValue = deviceState == 1 ? 186 : 299;
			gaugeRpm.showNeedle = true;
			gaugeRpm.showScale = true;
			gaugeRpm.range = EcuState.rpmRange;
			gaugeRpm.configure(true, false, false);
			gaugeRpm.setType(deviceState, false);
			gaugeMeter.configure(true, false);
			gaugeMeter.enabled = true;
			gaugeMeter.divisions = 6;
			setVoltage(14.5F);
			statusBar.setCloseLoop(true);
			statusBar.setTPS(true);

			if (mode == 2)
				statusBar.setBalanced(2);
			LedBar.setLevel(0);
			m_led.setState(1);
		}

		// Both runnables run on their own threads with no ordering between them. They are started
		// even when start is false, as in resetState.
		Thread t1 = new Thread(new SessionStarter(this, sessionFlag));
		t1.start();

		Thread t = new Thread(new AdjustRunner(this, testType, cond));
		t.start();
	}

	public void setVoltage(float volts) {
		if (volts > 0.0F) {
			// String.format uses the default locale, so 14.5 may show as "14,5". Zero or negative
			// volts clear the display.
			statusBar.setVoltValue(String.format("%.1f", volts));
		} else {
			statusBar.setVoltValue("");
		}
	}

	public void loadLabels(List labeles) {
		String unknown = "";

		labels = new String[labeles.size()];
		Drawable d = getResources().getDrawable(R.drawable.desc);

		if (labeles != null) {
			if (!labeles.isEmpty()) {
				for (int i = 0; i < labeles.size(); i++) {
					String curLabel = (String) labeles.get(i);
					String uri = curLabel;
					String label;

					// hardwareId "K" always prefixes the code (code "12" → "K12"). Another
					// non-empty id prefixes it only if some labelSources entry contains the
					// prefixed name; otherwise the bare code is used.
					if (hardwareId.equals("K")) {
						uri = hardwareId + curLabel;
					} else if (!hardwareId.equals("")) {
						for (int j = 0; j < labelSources.length; j++) {
							// logHeader is overwritten with each entry checked and keeps the last
							// one.
							logHeader = labelSources[j];
							if (logHeader.indexOf(hardwareId + curLabel) > -1) {
								uri = hardwareId + curLabel;
								break;
							}
						}
					}
					// getIdentifier returns 0 when no such string resource exists; the label then
					// stays empty and becomes the unknown text.
					int imageResource = getResources().getIdentifier(uri, "string", getPackageName());

					label = "";
					if (imageResource != 0) {
						try {
							label = getString(imageResource);
						} catch (Throwable e) {
						}
					}
					if (label == "") { // Not found
						unknown = getText(R.string.unknown).toString();
						label = unknown;
					}
					ErrorCode2 code = new ErrorCode2(d, curLabel, null);
					// errorCodes is only appended to here, so entries from earlier calls remain,
					// while labels is replaced and indexed like the input list.
					errorCodes.add(code);
					labels[i] = label;
				}
			}
		}
		// An open error-code dialog is shown again to pick up the new labels.
		if (errorDialogOpen) {
			showErrorCodesDialog();
		}
	}

	// A missing or hidden dialog is always shown with percent. A showing dialog is replaced only
	// when dismiss is true; otherwise it is left as is and percent is ignored.
	public void updateProgressDialog(boolean dismiss, int percent) {

		boolean flag = dismiss;
		if (progressBar == null || !progressBar.isShowing()) {
			flag = true;
		} else {
			if (dismiss) {
				progressBar.dismiss();
			}
		}
		if (flag) {
			showProgressDialog(percent);
		}
	}

	public void showLocCheckPrompt(boolean b, boolean askSettings) {

		int reqCode;

		// On API 23+ a missing fine-location permission is requested and the method returns before
		// any GPS state changes. This check is skipped once the settings screen has been shown, or
		// when b is false.
		if (MainActivity.sdkVersion >= 23 && !gpsSettingsShown && b) {
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				String[] params = { Manifest.permission.ACCESS_FINE_LOCATION };
				requestPermissions(params, REQUEST_CODE_PERMISSION_LOCATION);
				return;
			}
		}
		commandSender.pending = false;
		if (b) {
			if (!commandSender.isEnabled()) {
				if (askSettings) {
					int max = 8;
					int id = 3;
					String text = getText(R.string.gps_activation).toString();
					reqCode = 30;

					// gpsSettingsShown is static, so the system location settings open at most
					// once per process. Later calls show the in-app alert instead.
					if (gpsSettingsShown) {
						showAlert(text, null, null, R.string.enable_gps, max, id, reqCode);
					} else {
						gpsSettingsShown = true;
						Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						// Uses the same request code as the permission request.
						startActivityForResult(intent, REQUEST_CODE_PERMISSION_LOCATION);
					}
				} else {
					setGpsStatus(false);
				}
			} else {
				setGpsStatus(true);
			}
		} else {
			setGpsStatus(false);
			commandSender.stop();
		}
		// Reached on every path except the early return for the permission request.
		m_gauge.setValue(0.0F, false);
	}

	public void writeLog(String line) {
		// The log is stopped when more than an hour (3600000 ms) has passed since the previous
		// write, or when storage is short. lastEventTime is then left unchanged.
		boolean flag = System.currentTimeMillis() - lastEventTime > 3600000 | !hasFreeSpace();

		if (flag) {
			stopLog();
		} else {
			lastEventTime = System.currentTimeMillis();
			// The raw file is opened only when needed and only while logOn is set.
			// FileOutputStream on a path truncates an existing file. If opening fails, rawWriter
			// stays null and the line is dropped.
			if (rawWriter == null && MainActivity.logOn) {
				try {
					rawStream = new FileOutputStream(rawLogPath);
					rawWriter = new OutputStreamWriter(rawStream);
				} catch (FileNotFoundException localFileNotFoundException) {
					if (debugLog) {
						Log.e(TAG, Log.getStackTraceString(localFileNotFoundException));
					}
				}
			}
			if (rawWriter != null) {
				try {
					rawWriter.append(line);
				} catch (IOException localIOException) {
					if (debugLog) {
						Log.e(TAG, Log.getStackTraceString(localIOException));
					}
				}
				// Checked only after a write: a gap of more than 60000 ms (one minute) since
				// lastLogTime rotates the log.
				if (System.currentTimeMillis() - lastLogTime > 60000) {
					rotateLog();
				}
			}
		}
	}

	public void showAdjustDialog(int paramInt, int key) {

		String str1 = "";
		int msgStyle = 3;
		// bit 1 adds the positive button; the negative one is shown unless only bit 1 is set, and enabled only with bit 0
		int buttons = 1;
		int icon = R.drawable.adjust;

		cancelCurrentDialog();
		testPaused = false;
		testMessageView = null;

		// Inner cases that use "break adjust" leave the outer switch at once and keep their own
		// msgStyle. Only step 4 and unknown steps fall through to the msgStyle = 0 below, so steps
		// 1–3 of the activeFlag2 sequence keep the initial style 3 and get a styled message view.
		adjust: switch (paramInt) {

		case 0:
			str1 = appContext.getText(R.string.adj_error).toString();
			msgStyle = 0;
			buttons = 1;
			break;

		case 1:
			str1 = appContext.getText(R.string.adj_wait).toString();
			msgStyle = 0;
			buttons = 0;
			break;

		case 4:
			str1 = appContext.getText(R.string.wait_exbv).toString();
			msgStyle = 0;
			buttons = 1;
			break;

		case 7:
			str1 = appContext.getText(R.string.reset_service).toString();
			msgStyle = 0;
			buttons = 2;
			break;

		case 8:
			icon = R.drawable.abs;
			str1 = appContext.getText(R.string.adj_error).toString();
			msgStyle = 0;
			buttons = 1;
			break;

		case 9:
			icon = R.drawable.tire;
			str1 = appContext.getText(R.string.unable_tpms).toString();
			msgStyle = 0;
			buttons = 1;
			break;

		case 10:
			str1 = appContext.getText(R.string.adj_throttle).toString();
			unsupportedB = false;
			msgStyle = 1;
			buttons = 1;
			break;

		case 11:
			icon = R.drawable.tire;
			currentCommand2 = appContext.getText(R.string.tpms).toString();
			str1 = appContext.getText(R.string.unable_wheel).toString();
			msgStyle = 0;
			buttons = 1;
			break;

		default:
			if (activeFlag2) {

				// Each call moves pendingTestA on by one (1→2→3→4). Step 4 clears activeFlag2, so
				// the next call goes to the eraseConfirmed sequence or to the generic "done" text.
				// Any other step value leaves an empty message with buttons 1.
				switch (pendingTestA) {

				case 1:
					str1 = appContext.getText(R.string.wait_exbv).toString();
					pendingTestA++;
					buttons = 1;
					break adjust;

				case 2:
					str1 = appContext.getText(R.string.adj_exbv).toString();
					pendingTestA++;
					buttons = 3;
					break adjust;

				case 3:
					str1 = appContext.getText(R.string.wait_exbv).toString();
					pendingTestA++;
					// 10000 ms, a 10 s timer, started as the sequence moves on to step 4.
					startTimer(10000);
					buttons = 1;
					break adjust;

				case 4:
					str1 = appContext.getText(R.string.exbv_done).toString();
					activeFlag2 = false;
					colorMask = 0xFFFF;
					EcuState.refreshNeeded = true;
					unsupportedA = true;
					unsupportedB = false;
					buttons = 2;
					break;

				default:
					break;
				}
				msgStyle = 0;
				break;
			}
			if (eraseConfirmed) {

				// pendingTestB steps the same way, and step 4 clears eraseConfirmed.
				switch (pendingTestB) {

				case 1:
					str1 = appContext.getText(R.string.adj_tps).toString();
					pendingTestB++;
					buttons = 3;
					msgStyle = 2;
					break adjust;

				case 2:
					// nutType 2 picks adj_nut8 and 1 picks adj_nut7; any other value falls back to
					// adj_nut6.
					int i = EcuState.nutType == 2 ? R.string.adj_nut8 : (EcuState.nutType == 1) ? R.string.adj_nut7
							: R.string.adj_nut6;

					str1 = appContext.getText(i).toString();
					pendingTestB++;
					buttons = 3;
					msgStyle = 2;
					break adjust;

				case 3:
					str1 = appContext.getText(R.string.adj_stepper).toString();
					pendingTestB++;
					msgStyle = 2;
					buttons = 0;
					break adjust;

				case 4:
					str1 = appContext.getText(R.string.adj_iscv).toString();
					eraseConfirmed = false;
					colorMask = 0xFFFF;
					EcuState.refreshNeeded = true;
					unsupportedA = true;
					unsupportedB = false;
					buttons = 2;
					break;

				default:
					break;
				}
				msgStyle = 0;
				break;
			}
			str1 = currentCommand2 + " " + appContext.getText(R.string.adj_done).toString();
			unsupportedB = false;
			msgStyle = 0;
			buttons = 2;
			break;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View _layout = inflater.inflate(R.layout.testdialog, parent2);
		builder.setView(_layout);
		builder.setTitle(currentCommand2);
		builder.setIcon(icon);
		builder.setMessage("\n" + str1);
		// Not cancelable: the back key does not close it, so only the buttons end the dialog.
		builder.setCancelable(false);

		// Only styled messages get testMessageView. Otherwise it stays null from the reset above,
		// so code writing to it must expect null.
		if (msgStyle > 0) {
			testMessageView = (TextView) _layout.findViewById(R.id.test_msg);
			testMessageView.setTypeface(typeface);
		}

		if ((buttons & 3) != 2) {

			// key 49 labels the button Close; every other key gives Cancel.
			int res = key == 49 ? R.string.close : R.string.cancel;

			builder.setNegativeButton(getText(res).toString(), new NegativeClickListener(this));
		}

		if ((buttons & 2) == 2) {

			// Both sequence flags are cleared in their step 4 before this point, so the last
			// dialog of a sequence says OK rather than Next.
			int res = activeFlag2 | eraseConfirmed ? R.string.next : R.string.ok;
			builder.setPositiveButton(getText(res).toString(), new PositiveClickListener(this));
		}

		alertDialog = builder.create();
		alertDialog.show();

		// getButton gives null when no negative button was added (buttons 2), hence the null
		// check. With buttons 0 the button is shown but disabled.
		Button negative = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

		if (negative != null && (buttons & 1) == 0)
			negative.setEnabled(false);

		selectionPending = false;
	}

	public void resetState(boolean cancelDialog) {

		initDone = false;
		awaitingBusInit = false;
		editMode = false;
		loopIndex = 0;
		refreshFlag = false;
		EcuState.pollingActive = false;
		EcuState.loggingActive = false;
		// Called with start false, so the gauges are not reconfigured, but the session and adjust
		// threads still start.
		startTestSession(false, false, 0);
		LedBar.setLevel(0);
		EcuState.mode = EcuMode.MODE_NULL;
		sendCommand("ATWS", false);
		sleep(100);
		if (cancelDialog) {
			cancelAltDialog();
		}
		// Command 7 is folded into 0, so it gets the full default-protocol setup, including the
		// pendingState reset.
		if (currentCommand == 7) {
			currentCommand = 0;
		}
		switch (currentCommand) {
		case 0:
			EcuState.extendedAddressing = false;
			EcuState.rawFraming = false;
			EcuState.headerSize = 5;
			EcuState.keepAlive = true;
			EcuState.targetAddress = 247;
			pendingState = 0;
			altCommandNames2 = defaultCommands;
			break;
		case 1:
			EcuState.extendedAddressing = false;
			EcuState.rawFraming = false;
			EcuState.headerSize = 1;
			EcuState.keepAlive = false;
			EcuState.targetAddress = 0;
			EcuState.frameCount = 0;
			pendingState = 0;
			EcuState.dataReady = false;
			errorFlag = false;
			pendingD = false;
			pendingF = false;
			// The alternate set is used when any of extendedData, sessionPending or pendingE is
			// set.
			altCommandNames2 = !(EcuState.extendedData | sessionPending | pendingE) ? commandSet1 : commandSet1Alt;
			break;
		case 2:
			EcuState.extendedAddressing = true;
			EcuState.rawFraming = false;
			EcuState.headerSize = 3;
			EcuState.keepAlive = false;
			EcuState.targetAddress = 0;
			altCommandNames2 = commandSet2;
			break;
		case 3:
			EcuState.extendedAddressing = true;
			EcuState.rawFraming = false;
			EcuState.headerSize = 3;
			EcuState.keepAlive = false;
			EcuState.sessionOpen = false;
			EcuState.targetAddress = 0;
			altCommandNames2 = commandSet3;
			break;
		// Cases 4 to 6 leave headerSize and targetAddress at whatever the previous protocol set.
		case 4:
			EcuState.extendedAddressing = false;
			EcuState.rawFraming = true;
			EcuState.addressOffset = -128;
			EcuState.keepAlive = false;
			altCommandNames2 = commandSet4;
			break;
		case 5:
			EcuState.extendedAddressing = false;
			EcuState.rawFraming = false;
			EcuState.keepAlive = false;
			altCommandNames2 = commandSet5;
			break;
		case 6:
			EcuState.extendedAddressing = false;
			EcuState.rawFraming = false;
			EcuState.keepAlive = false;
			altCommandNames2 = commandSet6;
			break;
		// Cases 8 to 16 touch no addressing fields; they reset only their own counters and flags.
		case 8:
			EcuState.verified = false;
			EcuState.frameCount = 0;
			bleedRunning = false;
			bleedStep = 0;
			EcuState.synced = false;
			altCommandNames2 = commandSet8;
			break;
		case 11:
			EcuState.verified = false;
			EcuState.frameCount = 0;
			EcuState.dataReady = false;
			altCommandNames2 = commandSet11;
			break;
		case 14:
			tpmsFlags = 0;
			pendingState = 0;
			tpmsDialogState = 0;
			adjustMode = false;
			altCommandNames2 = commandSet14;
			break;
		case 16:
			retryCount = 0;
			altCommandNames2 = commandSet16;
			break;
		case 20:
			EcuState.extendedAddressing = false;
			EcuState.rawFraming = false;
			EcuState.headerSize = 5;
			EcuState.keepAlive = false;
			EcuState.targetAddress = 0;
			altCommandNames2 = commandSet20;
			break;
		// Unlike case 0, this fallback leaves rawFraming and pendingState as they were.
		default:
			currentCommand = 0;
			EcuState.extendedAddressing = false;
			EcuState.headerSize = 5;
			EcuState.keepAlive = true;
			EcuState.targetAddress = 247;
			altCommandNames2 = defaultCommands;
			break;
		}
		// Shows the number after normalisation, so a request for 7 reports "Protocol 0".
		if (checksumEnabled) {
			showToast("Protocol " + Integer.toString(currentCommand), false);
		}
	}

	// Does nothing without a Bluetooth service; otherwise the whole array is logged to logWriter
	// after the write.
	public void sendBytes(byte[] paramArrayOfByte) {
		if (bluetoothService != null) {
			bluetoothService.write(paramArrayOfByte);
			LedBar.setActive(true);
			writeLine(logWriter, "", paramArrayOfByte, 0, paramArrayOfByte.length, true);
		}
	}

	public void applyGroup(int paramInt) {
		int i = mode;
		// Values of 1000 and above are one-off layouts. They leave currentGroup, and so the group
		// handed to the sensor view, unchanged.
		if (paramInt < 1000) {
			currentGroup = paramInt;
		}
		String[] arrayOfString;
		int j;
		// The switch key is mode plus the requested group, e.g. mode 2 with group 50 gives 52, and
		// mode 0 with group 20 gives 20. Case 1001 is therefore reached only when mode is 0.
		switch (i + paramInt) {
		case 0:
		case 1:
		case 20:
		case 21:
		case 30:
		case 31:
			arrayOfString = new String[] { "012", "012", "012", "012", "3711" };
			j = 0;
			break;
		case 2:
			if (EcuState.dualLayout) {
				arrayOfString = new String[] { "014", "014", "010", "010", "3711" };
				j = 0;
			} else if (EcuState.lambdaLayout) {
				arrayOfString = new String[] { "114", "114", "450", "110", "3711" };
				j = 0;
			} else {
				arrayOfString = new String[] { "111", "111", "456", "111", "3711" };
				j = 0;
			}
			break;
		case 10:
		case 11:
		case 12:
			arrayOfString = new String[] { "032", "032", "032", "012", "3711" };
			j = 0;
			break;
		case 22:
			if (EcuState.altLayout) {
				arrayOfString = new String[] { "114", "114", "450", "110", "3711" };
				j = 0;
			} else {
				arrayOfString = new String[] { "014", "014", "010", "010", "3711" };
				j = 0;
			}
			break;
		case 32:
			arrayOfString = new String[] { "014", "014", "010", "010", "3711" };
			j = 0;
			break;
		case 40:
		case 41:
		case 42:
			arrayOfString = new String[] { "512", "512", "012", "012", "3711" };
			j = 0;
			break;
		case 50:
		case 51:
			arrayOfString = new String[] { "032", "032", "032", "012", "3711" };
			j = 0;
			break;
		case 52:
			if (WalbroInfo.breakMode) {
				EcuState.setMode(EcuMode.MODE_WALBRO_BREAK);
			}
			arrayOfString = new String[] { "034", "034", "030", "010", "3711" };
			j = 0;
			break;
		case 60:
		case 61:
		case 62:
			arrayOfString = new String[] { "012", "012", "012", "012", "3711" };
			j = 0;
			break;
		case 1001:
			String miu = milesUnit ? "8" : "6";

			// With milesUnit true and tempUnit false the strings are "870" and "820" and j is 20 +
			// 111 = 131. With both false they are "670" and "620" and j is 111.
			arrayOfString = new String[] { miu + (tempUnit ? "9" : "7") + "0", miu + (tempUnit ? "7" : "2") + "0",
					"012", "410", "2012" };

			j = (milesUnit ? 20 : 0) + (tempUnit ? 200 : 0) + 111;
			break;
		// Unknown keys leave arrayOfString null, so both gauges keep their previous interface.
		default:
			j = 0;
			arrayOfString = null;
			break;
		}
		if (mode == 3) {
			int[] b;

			if (currentGroup == 50) {
				b = cellBitsFiltered;
			} else {
				b = bitMasks;
			}
			// The sensor group is currentGroup divided by 10, e.g. 50 → 5. Group 50 is the only
			// one using the filtered cell masks.
			m_sensors.setSensors(sensorNames, b, ecuCodes, currentGroup / 10);
		} else if (mode == 1)
			statusBar.update(mode, tpmsMode, protocol == 1, displayFlag, bluetoothPermission, false);

		if (arrayOfString != null) {
			gaugeMeter.setInterface(arrayOfString);
			gaugeRpm.setInterface(j);
		}
		EcuState.refreshNeeded = true;
		boolean bool = autoMode;
		if ((bool) && (!tpmsMode)) {
			m_brand = EcuState.getBrand(true);
			gaugeRpm.setScale(frameLength, calibrationFactor);
		}
		pendingFlag = mode == 3;
		// startTestSession clears dashboardFlag first, so this restart happens once per time the
		// flag is set.
		if (dashboardFlag)
			startTestSession(true, false, 0);
	}

	public void showTpsDialog(int paramInt) {
		int i = 0;
		int j = 1;
		String str = "";
		cancelCurrentDialog();
		testMessageView = null;
		// 0 asks to set the TPS, with both buttons and a styled message view. 1 reports done, with
		// OK only. Any other value gives an empty message with Cancel only (j stays 1).
		switch (paramInt) {
		case 0:
			str = appContext.getText(R.string.set_tps).toString();
			j = 3;
			i = 1;
			tpsSetPending = true;
			break;
		case 1:
			str = appContext.getText(R.string.reset_tps).toString() + " " + appContext.getText(R.string.adj_done).toString();
			j = 2;
		}
		AlertDialog.Builder localBuilder = new AlertDialog.Builder(this);
		LayoutInflater localLayoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View localView = localLayoutInflater.inflate(R.layout.testdialog, this.parent2);
		localBuilder.setView(localView);
		localBuilder.setTitle(appContext.getText(R.string.reset_tps).toString());
		localBuilder.setIcon(R.drawable.adjust);
		localBuilder.setMessage("\n" + str);
		localBuilder.setCancelable(false);
		TextView localTextView = null;
		if (i != 0) {
			localTextView = (TextView) localView.findViewById(R.id.test_msg);
			localTextView.setTypeface(typeface);
			testMessageView = localTextView;
		}
		if ((j & 0x1) == 1)
			localBuilder.setNegativeButton(getText(R.string.cancel).toString(), new CancelClickListener(this));
		if ((j & 0x2) == 2)
			localBuilder.setPositiveButton(getText(R.string.ok).toString(), new OkClickListener(this));
		alertDialog = localBuilder.create();
		alertDialog.show();
	}

	public void showTestDialog(int paramInt, boolean paramBoolean) {
		int i = 0;
		int j = R.string.test_error;
		cancelCurrentDialog();
		testMessageView = null;
		testPaused = (!paramBoolean);
		// 0 is the error case, with Next. 1 is running, with no Next and End disabled. Any other
		// value means done and forces a colour refresh. testPaused is the inverse of paramBoolean.
		switch (paramInt) {
		case 0:
			i = 1;
			break;
		case 1:
			j = R.string.test_running;
			break;
		default:
			j = R.string.test_done;
			// 65535 is 0xFFFF, all 16 bits set, as in the adjust dialog.
			colorMask = 65535;
			EcuState.refreshNeeded = true;
			unsupportedB = false;
			i = 1;
		}
		String str = appContext.getText(j).toString();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View localView = layoutInflater.inflate(R.layout.testdialog, parent2);
		builder.setView(localView);
		builder.setTitle(this.currentCommand2);
		builder.setIcon(R.drawable.test);
		builder.setMessage("\n" + str);
		builder.setCancelable(false);
		if (paramInt == 1) {
			testMessageView = (TextView) localView.findViewById(R.id.test_msg);
			testMessageView.setTypeface(typeface);
			if (testPaused)
				updateProgressBar(true);
		}
		builder.setNegativeButton(getText(R.string.test_end).toString(), new TestEndListener(this));
		if (i != 0)
			builder.setPositiveButton(getText(R.string.next).toString(), new NextClickListener(this));
		alertDialog = builder.create();
		alertDialog.show();
		Button button = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		if ((button != null) && (i == 0))
			button.setEnabled(false);
		progressRunning = false;
	}

}

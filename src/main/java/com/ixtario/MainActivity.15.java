package com.ixtario;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import java.util.List;

@SuppressLint({"DefaultLocale", "HandlerLeak"})
public class MainActivity extends Activity implements Animation.AnimationListener {
	private static boolean animationPending;
	public static Context appContext;
	private static long lastUpdateTime;
	private static int swipeMode;
	private static long pressStartTime;
	public static boolean demoMode;
	private static long elapsedMillis;
	private static boolean pendingSave = false;
	private static int bufferOffset = 12292;
	private static boolean dashboardFlag;
	static int slideDirection = 0;
	private static boolean initialized = false;
	private static boolean longPressQueued;
	static boolean connectedFlag = false;
	private static boolean logEnabled = false;
	protected static boolean sessionPending;
	public static int screenWidth;
	public static int screenHeight;
	private static int channelCode;
	private static int connectMode;
	public static com.a.a.b cacheLoader;
	public static int mode = 0;
	static boolean tpmsMode;
	static boolean tpmsPending;
	public static boolean adjustMode;
	public static int sampleRate;
	public static int deviceState = 0;
	public static int fileMode;
	public static boolean tempUnit = false;
	public static int[] channelTypes;
	public static boolean milesUnit = false;
	public static int protocol;
	public static boolean debugSend;
	static boolean[] flags;
	public static boolean autoConnect = false;
	public static boolean secureAccess = false;
	public static boolean autoMode = false;
	public static boolean errorDialogOpen = false;
	public static int rowCursor = 0;
	public static int baseValue = 0;
	static int bikeIndex;
	public static int infoSourceIndex = 0;
	public static int cursorLimit = 0;
	public static boolean dataReady = false;
	private int connectRetries = 2;
	public static boolean checksumEnabled = false;
	public static int ecuId = -1;
	public static boolean autoSync = true;
	public static boolean logEnabled2 = false;
	static boolean sensorActive;
	static boolean dragPosted;
	static boolean absActive;
	static int dialogMode;
	static int requestId;
	static int usbMode;
	static boolean tableEditActive;
	static boolean touchHighlight;
	public static int[] columnIndexMap;
	static boolean gpsEnabled;
	public static Rect bounds;
	static SensorView sensorView;
	static SessionManager sessionManager;
	static BikeImage bikeImage;
	public static float[] tableValues;
	public static boolean scrollLocked;
	public static int pendingAction;
	public static int displayIndex;
	public static int currentGroup;
	static boolean bluetoothPermission = false;
	public static boolean graphicMode = false;
	public static boolean displayFlag = false;
	public static boolean checksumOk = true;
	private static boolean setupDone = false;
	List errorCodes;
	private MenuItem mapItem;
	private MenuItem compareItem;
	private MenuItem graphicItem;
	private MenuItem infoMapItem;
	private MenuItem menuCodesItem;
	private MenuItem saveItem;
	private MenuItem editItem;
	private MenuItem copyItem;
	private MenuItem menuCalibrateItem;
	private MenuItem infoMenuItem;
	private MenuItem importPcItem;
	private MenuItem importItem;
	private MenuItem exportItem;
	private MenuItem fglobalItem;
	private MenuItem menuClearItem;
	private MenuItem glossaryItem;
	private MenuItem connectItem;
	private MenuItem logMenuItem;
	private MenuItem progItem;
	private MenuItem ecuInfoItem;
	private MenuItem errorItem;
	private MenuItem errorMenuItem;
	private MenuItem adjItem;
	private MenuItem menuDisconnectItem;
	private MenuItem logListItem;
	private MenuItem datalogItem;
	private MenuItem menuFreezeNextItem;
	private MenuItem menuFreezePrevItem;
	private MenuItem secureAccessItem;
	private MenuItem menuDemoItem;
	private MenuItem tempUnitItem;
	int viewOffsetX;
	int viewOffsetY;
	AlertDialog alertDialog;
	AlertDialog confirmDialog;
	Animation animation;
	View dashboardPage;
	View tablePage;
	TableView tableView;
	GaugeRpm gaugeRpm;
	StatusBar statusBar;
	String selectedPath;
	private Handler longPressHandler;
	Handler holdHandler;
	Handler gridHandler;
	Handler leftHandler;
	private String[] fileExtensions;
	private BluetoothAdapter bluetoothAdapter = null;
	int attemptCount = 0;
	Runnable refreshTask;
	private Runnable dismissRunnable;
	private Runnable leftRunnable;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		hideKeyboard();
		switch (item.getItemId()) {
		case com.ixtario.R.id.menu_open:
			fileExtensions = new String[] { ".hex", ".HEX", ".bin", ".BIN" };
			fileMode = 0;
			reconnect(false);
			break;
		case com.ixtario.R.id.menu_compare:
			fileExtensions = new String[] { ".hex", ".HEX", ".bin", ".BIN" };
			fileMode = 0;
			reconnect(true);
			break;
		case com.ixtario.R.id.menu_import_pc:
			fileExtensions = new String[] { ".djm", ".DJM", ".pvm", ".PVM" };
			fileMode = 4;
			dialogMode = 0;
			// fileExtensions and fileMode are set before the chooser is shown.
			showFileChooser();
			break;
		case com.ixtario.R.id.menu_info_map:
			showMapInfoDialog(true);
			break;
		case com.ixtario.R.id.menu_parameter:
			showParametersDialog();
			break;
		case com.ixtario.R.id.menu_save:
			fileExtensions = new String[] { ".hex", ".HEX" };
			fileMode = 8;
			showFileChooser();
			break;
		case com.ixtario.R.id.menu_modify:
			// For this channel code the table editor is not opened and a warning is shown instead.
			if (channelCode == 0x2a2d) {
				showAlert(getText(R.string.warning_value).toString(), 3, 36);
			} else {
				openTableView();
			}
			break;
		case com.ixtario.R.id.menu_copy:
			if (tableEditActive)
				cancelTableEdit();
			beginSample();
			break;
		case com.ixtario.R.id.menu_paste:
			if (tableEditActive)
				cancelTableEdit();
			endSample();
			break;
		case com.ixtario.R.id.menu_import:
			if (tableEditActive)
				cancelTableEdit();
			fileExtensions = new String[] { ".txt", ".TXT" };
			fileMode = 6;
			dialogMode = 0;
			showFileChooser();
			break;
		case com.ixtario.R.id.menu_export:
			if (tableEditActive)
				cancelTableEdit();
			fileExtensions = new String[] { ".txt", ".TXT" };
			fileMode = 10;
			dialogMode = 0;
			showFileChooser();
			break;
		case com.ixtario.R.id.menu_graphic:
			graphicMode = !graphicMode;
			if (tableEditActive)
				cancelTableEdit();
			updateMenu();
			tableView.refresh();
			break;
		case com.ixtario.R.id.menu_fglobal:
			toggleUnits();
			break;
		case com.ixtario.R.id.menu_trim:
			if (MapTable.trimData == null) {
				resetLogData();
			} else {
				showTrimDialog();
			}
			break;
		case com.ixtario.R.id.menu_data:
			fileExtensions = new String[] { ".csv", ".CSV" };
			applyFlag(false);
			break;
		case com.ixtario.R.id.menu_play:
			fileExtensions = new String[] { ".csv", ".CSV" };
			applyFlag(true);
			break;
		case com.ixtario.R.id.menu_list:
			// Integer division picks the group, e.g. currentGroup 23 gives 2.
			showSensorSelectDialog(currentGroup / 10);
			break;
		case com.ixtario.R.id.menu_log_list:
			showLogDialog2();
			break;
		case com.ixtario.R.id.menu_connect:
			usbMode = 1;
			connectMode = 0;
			startConnection();
			break;
		case com.ixtario.R.id.menu_read:
			refreshTuneState();
			break;
		case com.ixtario.R.id.menu_prog:
			if (debugSend)
				DebugTrace.dump(-1);
			// ECU ids from 80 up to 0x0FFF get the write caution dialog, checked before the
			// warranty warning.
			if (ecuId >= 80 && ecuId < 0x1000) {
				showCautionDialog(null, null, null, R.string.write_caution, 20, 3, 12);
			} else if (EcuLink.warrantyWarning) {
				showAlert(getText(R.string.void_warranty).toString(), 3, 31);
			} else {
				showWarning(3, 27);
			}
			// This item returns false even though it was handled.
			return false;
		case com.ixtario.R.id.menu_error:
			// The list is emptied before the new read is requested.
			errorCodes.clear();
			EcuLink.requestType = 1;
			errorDialogOpen = true;
			showToast(getText(R.string.read_error).toString(), false);
			break;
		case com.ixtario.R.id.menu_test:
			// From mode 1 this moves forward to 2 and from mode 3 back to 2; other modes show the
			// test dialog.
			if (mode == 1) {
				slideDirection = 0;
				swipeMode = 1;
				mode++;
				switchPage();
			} else if (mode == 3) {
				slideDirection = 1;
				mode--;
				switchPage();
			} else {
				showTestDialog();
			}
			break;
		case com.ixtario.R.id.menu_adj:
			showAdjustDialog();
			break;
		case com.ixtario.R.id.menu_info_ecu:
			showEcuInfo();
			break;
		case com.ixtario.R.id.menu_select:
			showBikeDialog();
			break;
		case com.ixtario.R.id.menu_u_press:
			milesUnit = !milesUnit;
			applyUnits();
			refreshDelayed(1000);
			break;
		case com.ixtario.R.id.menu_u_temp:
			tempUnit = !tempUnit;
			applyUnits();
			refreshDelayed(1000);
			break;
		case com.ixtario.R.id.menu_glossary:
			showGlossary();
			break;
		case com.ixtario.R.id.menu_web_forum:
			startActivity(new Intent("android.intent.action.VIEW")
					.setData(Uri.parse("http://forum.example")));
			break;
		case com.ixtario.R.id.menu_secure_access:
			secureAccess = true;
			break;
		case com.ixtario.R.id.menu_unlock_access:
			sessionPending = true;
			break;
		default:
			return false;
		}
		return true;
	}

	@Override
	public synchronized void onPause() {
		super.onPause();
		if (checksumEnabled)
			Log.e("MainActivity", "- ON PAUSE -");
		sessionManager.pause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		mapItem = menu.findItem(com.ixtario.R.id.menu_map);
		compareItem = menu.findItem(com.ixtario.R.id.menu_compare);
		graphicItem = menu.findItem(com.ixtario.R.id.menu_graphic);
		menuCodesItem = menu.findItem(com.ixtario.R.id.menu_parameter);
		infoMapItem = menu.findItem(com.ixtario.R.id.menu_info_map);
		saveItem = menu.findItem(com.ixtario.R.id.menu_save);
		editItem = menu.findItem(com.ixtario.R.id.menu_edit);
		copyItem = menu.findItem(com.ixtario.R.id.menu_copy);
		menuCalibrateItem = menu.findItem(com.ixtario.R.id.menu_modify);
		infoMenuItem = menu.findItem(com.ixtario.R.id.menu_paste);
		importPcItem = menu.findItem(com.ixtario.R.id.menu_import_pc);
		importItem = menu.findItem(com.ixtario.R.id.menu_import);
		exportItem = menu.findItem(com.ixtario.R.id.menu_export);
		fglobalItem = menu.findItem(com.ixtario.R.id.menu_fglobal);
		menuClearItem = menu.findItem(com.ixtario.R.id.menu_trim);
		glossaryItem = menu.findItem(com.ixtario.R.id.menu_glossary);
		connectItem = menu.findItem(com.ixtario.R.id.menu_connect);
		logMenuItem = menu.findItem(com.ixtario.R.id.menu_read);
		progItem = menu.findItem(com.ixtario.R.id.menu_prog);
		ecuInfoItem = menu.findItem(com.ixtario.R.id.menu_info_ecu);
		errorItem = menu.findItem(com.ixtario.R.id.menu_error);
		errorMenuItem = menu.findItem(com.ixtario.R.id.menu_test);
		adjItem = menu.findItem(com.ixtario.R.id.menu_adj);
		menuDisconnectItem = menu.findItem(com.ixtario.R.id.menu_select);
		logListItem = menu.findItem(com.ixtario.R.id.menu_log_list);
		datalogItem = menu.findItem(com.ixtario.R.id.menu_datalog);
		menuFreezeNextItem = menu.findItem(com.ixtario.R.id.menu_play);
		menuFreezePrevItem = menu.findItem(com.ixtario.R.id.menu_sensor);
		secureAccessItem = menu.findItem(com.ixtario.R.id.menu_secure_access);
		menuDemoItem = menu.findItem(com.ixtario.R.id.menu_unlock_access);
		unitItem = menu.findItem(com.ixtario.R.id.menu_unit);
		pressureUnitItem = menu.findItem(com.ixtario.R.id.menu_u_press);
		tempUnitItem = menu.findItem(com.ixtario.R.id.menu_u_temp);

		// All items are looked up again on every prepare, and updateMenu runs only after every
		// field is assigned.
		updateMenu();
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 8:
			// An empty grantResults array, as from a cancelled request, counts as denied.
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				bluetoothPermission = true;
			} else {
				bluetoothPermission = false;
			}
			// Bluetooth setup runs whether or not the permission was granted.
			initBluetooth();
			break;
		case 16:
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				enableLocation(true, true);
			} else {
				gpsEnabled = false;
			}
			break;
		case 20:
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				openDeviceList();
			}
			break;
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		layoutViewsSafely();
		hideKeyboard();
		sessionManager.resume();
	}

	@Override
	protected void onSaveInstanceState(Bundle saveState) {
		// Preferences are written only when a save is pending.
		if (pendingSave)
			savePreferences();
		super.onSaveInstanceState(saveState);
	}

	@Override
	public void onStop() {
		sleep(50);
		super.onStop();
	}

	private float downX;
	private float downY;
	private float moveX;
	private float lastY;
	private RectF editRect;
	private RectF leftRect;
	private RectF rectLeft;
	private RectF rectRight;
	boolean dirty;
	boolean absHeld = false;
	boolean gridToggled;
	private RectF gridRect;
	private long lastSampleTime;
	boolean holdActive = false;
	boolean tpmsHeld = false;
	boolean expandedStatus = false;
	private long lastRequestTime;
	private boolean hintPending = false;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// sampleRate is cleared on every touch event, even one ignored below.
		sampleRate = 0;
		// touches are ignored while the ECU link is busy
		if (EcuLink.busy || EcuLink.locked)
			return super.onTouchEvent(event);
		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			// Only a press that starts inside bounds on the table page (mode 0, infoSourceIndex 0)
			// arms this; ACTION_UP reads pressStartTime to measure how long it was held.
			if (mode == 0 && infoSourceIndex == 0 && bounds.contains((int) downX, (int) downY)) {
				pressStartTime = System.currentTimeMillis();
				requestId = 4;
				longPressHandler.postDelayed(reconnectTask, 500);
				touchHighlight = true;
				statusBar.invalidate();
			}
			// The else-if chain below means one press arms at most one of the grid, right-strip or
			// left-hold actions, and an edit-rect press blocks all three.
			if (mode == 0 && infoSourceIndex == 0 && tableEditActive && editRect.contains(downX, downY)) {
				requestId = 2;
				longPressHandler.postDelayed(reconnectTask, 600);
			}
			else if (dataReady && gridRect.contains(downX, downY)) {
				dirty = true;
				gridHandler.postDelayed(dismissRunnable, 1000);
			}
			else if (displayFlag && (mode & 1) == 1 && rectRight.contains(downX, downY)) {
				// Java's | binds tighter than &&, so this reads (expandedStatus | tpmsMode) &&
				// mode == 1.
				if (expandedStatus | tpmsMode && mode == 1) {
					tpmsHeld = true;
					tpmsPending = tpmsMode;
				} else if (!tpmsMode) {
					absHeld = true;
					hintPending = false;
					absActive = logEnabled2;
				}
				lastRequestTime = System.currentTimeMillis();
				// dragPosted records whether refreshTask was really queued, so later code removes
				// it only in that case.
				dragPosted = holdHandler.postDelayed(refreshTask, 1000);
			}
			else if (!dataReady && !autoMode && (mode & 1) == 1) {
				boolean contains = leftRect.contains(downX, downY);
				// A plain | is used, so both rectangle tests are always evaluated.
				if ((mode == 3 && rectLeft.contains(downX, downY)) | contains) {
					lastSampleTime = System.currentTimeMillis();
					longPressQueued = leftHandler.postDelayed(leftRunnable, 1000);
					holdActive = true;
					bikeIndex = deviceState;
				}
			}
			break;

		case MotionEvent.ACTION_UP:
			moveX = event.getX();
			lastY = event.getY();
			float dx = moveX - downX;
			float dy = lastY - downY;
			float edgeX;
			if (BikeImage.panelCount > 1) {
				// Swipes must start right of this edge when there is more than one panel; with a
				// single panel any x is allowed.
				edgeX = screenWidth / BikeImage.divisions * 1.5f;
			} else {
				edgeX = 0.0f;
			}
			// Swipes must start below this line; on a 1920 px tall screen that is about 533 px
			// from the top.
			float edgeY = screenHeight / 3.6f;
			// A release inside bounds within 600 ms of the press opens the option dialog; a longer
			// hold only clears the highlight.
			if (mode == 0 && infoSourceIndex == 0 && bounds.contains((int) moveX, (int) lastY)) {
				elapsedMillis = System.currentTimeMillis() - pressStartTime;
				pressStartTime = 0;
				if (elapsedMillis < 600) {
					showOptionDialog();
				} else {
					touchHighlight = false;
				}
				statusBar.invalidate();
			} else if (pressStartTime != 0) {
				pressStartTime = 0;
				touchHighlight = false;
				statusBar.invalidate();
			}
			// A press on editRect that reached ACTION_UP is re-posted as request 1 with a shorter
			// 300 ms delay.
			if (requestId == 2) {
				requestId = 1;
				longPressHandler.postDelayed(reconnectTask, 300);
			}
			if (dirty) {
				if (gridRect.contains(downX, downY)) {
					gridToggled = !gridToggled;
					refreshDisplay();
					if (gridToggled)
						advanceIndex();
				}
			}
			else if (hintPending) {
				hintPending = false;
				// The flag flips only when protocol is 1 and logEnabled2 is off; in every other
				// case it ends up false.
				expandedStatus = !expandedStatus && protocol == 1 && !logEnabled2;
				statusBar.update(mode, expandedStatus, protocol == 1, displayFlag, bluetoothPermission, false);
				if (dragPosted)
					holdHandler.removeCallbacks(refreshTask);
			}
			else if (absHeld) {
				// The switch is accepted only if the finger lifts inside rectRight and the hold
				// lasted more than 1000 ms.
				if (rectRight.contains(moveX, lastY) && System.currentTimeMillis() - lastRequestTime > 1000) {

					statusBar.setAbsMode(absActive, false);
					if (absActive != logEnabled2) {
						logEnabled2 = absActive;
						updateLogging();
						if (mode == 3) {
							expandedStatus = false;
							sensorView.reset();
						}
					}
				}
				absHeld = false;
				if (dragPosted)
					holdHandler.removeCallbacks(refreshTask);
			}
			else if (tpmsHeld) {
				// Unlike the ABS branch, this tests where the press started, not where it ended.
				if (rectRight.contains(downX, downY) && System.currentTimeMillis() - lastRequestTime > 1000) {
					tpmsHeld = false;
					statusBar.setTPMSMode(tpmsPending);
					if (tpmsPending != tpmsMode)
						toggleDashboard(true);
				} 
	            else {
					tpmsHeld = false;
					if (dragPosted)
						holdHandler.removeCallbacks(refreshTask);
				}
			}
			else if (holdActive) {
				// | binds tighter than &&, so this is elapsed > 1000 && ((leftRect hit && mode ==
				// 1) | rectLeft hit).
				if (System.currentTimeMillis() - lastSampleTime > 1000
						&& (leftRect.contains(downX, downY) && mode == 1) | rectLeft.contains(downX, downY)) {
					holdActive = false;
					applyHoldAction();
					gaugeRpm.highlight(deviceState, !autoMode);
					sensorView.highlight(deviceState, !autoMode);
				} else {
					holdActive = false;
					if (longPressQueued)
						leftHandler.removeCallbacks(leftRunnable);
				}
			}
			// a long swipe either horizontally or vertically changes the page or the table
			else {

				// ^ binds tighter than &&, so exactly one axis must move more than 200 px; a
				// diagonal swipe past 200 px on both axes is ignored.
				if (Math.abs(dx) > 200 ^ Math.abs(dy) > 200 && !gridToggled && !scrollLocked) {
					boolean digitalSource;
					// Page swipes are disabled while TPMS mode is on, or while logging and
					// autoMode are both on.
					if ((logEnabled2 && autoMode) | tpmsMode) {
						digitalSource = false;
					} else {
						digitalSource = true;
					}
					boolean analogSource = !displayFlag;
					boolean isHorizontal = Math.abs(dx) > 200;
					boolean flag = true;
					if (downX > moveX && downY > edgeY && downX > edgeX && isHorizontal && digitalSource) {
						slideDirection = 0;
						if (mode == 0 && infoSourceIndex > 0) {
							flag = true;
							infoSourceIndex = 0;
						} else if (mode < (analogSource ? 2 : 3)) {
							flag = true;
							swipeMode = 1;
							++mode;
						} else {
							flag = false;
						}
					}
					else if (moveX > downX && downY > edgeY && downX > edgeX && isHorizontal && digitalSource) {
						slideDirection = 1;
						if (mode > 0) {
							flag = true;
							swipeMode = 1;
							--mode;
						} else if (infoSourceIndex == 0) {
							// On the table page a right swipe asks for a trim index; the swipe
							// goes ahead only if cursorLimit is not negative afterwards.
							sampleRate = selectTrimIndex();
							flag = cursorLimit >= 0 ? true : false;
						} else {
							flag = false;
						}
					}
					else if (downY > lastY && downY > edgeY && downX > edgeX && digitalSource) {
						slideDirection = 2;
						if (mode == 0 && !autoSync) {
							if (infoSourceIndex == 0) {
								// The next column must exist in both columnIndexMap and mapIds,
								// and a -1 map id in the last column cannot be moved onto.
								flag = baseValue < columnIndexMap.length - 1 && baseValue < MapTable.mapIds.length - 1 && (MapTable.mapIds[baseValue + 1] != -1 ||  baseValue != columnIndexMap.length - 2) ? true : false;
							} else {
								if (channelCode == 0x2020) {
									flag = !checksumOk && rowCursor < MapTable.rowCount - 1 ? true : false;
								} else {
									flag = false;
								}
							}
						} else {
							flag = false;
						}
					}
					else if (downX > edgeX && downY > edgeY && digitalSource) {
						slideDirection = 3;
						if (mode == 0 && !autoSync) {
							if (infoSourceIndex == 0) {
								flag = baseValue > 0 ? true : false;
							} else {
								if (channelCode == 0x2020) {
									flag = rowCursor > 0 ? true : false;
								} else {
									flag = false;
								}
							}
						} else {
							flag = false;
						}
					}
					else {
						flag = false;
					}
					// mode already holds its new value here, so a swipe from 1 back to 0 animates
					// tablePage.
					if (flag) {
						animationPending = false;
						if (mode == 0) {
							if (cursorLimit >= 0 && infoSourceIndex == 0) {
								// sampleRate was reset to 0 at the start of this event, so this
								// copies the trim index chosen above or 0.
								infoSourceIndex = sampleRate;
							}
							tablePage.startAnimation(animation);
						} else {
							dashboardPage.startAnimation(animation);
						}
						statusBar.startAnimation(animation);
					}
				}
			}
			break;

		case MotionEvent.ACTION_MOVE:

			moveX = event.getX();
			lastY = event.getY();
			if (mode == 0 && infoSourceIndex == 0 && touchHighlight && !bounds.contains((int) moveX, (int) lastY)) {
				pressStartTime = 0;
				touchHighlight = false;
				statusBar.invalidate();
			}
			if (absHeld | tpmsHeld) {
				boolean cancel;
				// A short upward flick (under 12 px sideways, over 40 px up, within 1 s) in mode 1
				// turns the hold into the status hint toggled on ACTION_UP.
				if (Math.abs(downX - moveX) < 12 && downY - lastY > 40 && mode == 1 && System.currentTimeMillis() - lastRequestTime < 1000 && !tpmsMode) {					
					tpmsHeld = false;
					absHeld = false;
					hintPending = true;
				} else {
					// The hold survives only inside the bottom-left strip: on a 1080x1920 screen,
					// x from 8 to 108 and y from 1728 to 1914.
					cancel = moveX < 8.0f | moveX > screenWidth * 0.1f | lastY < screenHeight * 0.9f
							| lastY > screenHeight - 6;
					if (cancel) {
						if (absHeld) {
							absHeld = false;
							statusBar.setAbsMode(logEnabled2, false);
						} else if (tpmsHeld) {
							tpmsHeld = false;
							statusBar.setTPMSMode(tpmsMode);
						}
					}
				}
				// refreshTask is removed once neither hold is active any more.
				if (dragPosted && (absHeld | tpmsHeld) == false)
					holdHandler.removeCallbacks(refreshTask);
			} else if (holdActive && ((mode == 1 && !leftRect.contains(moveX, lastY))
					| (mode == 3 && !rectLeft.contains(moveX, lastY)))) {
				holdActive = false;
				gaugeRpm.highlight(deviceState, true);
				sensorView.highlight(deviceState, true);
			}
			break;
		}
		return super.onTouchEvent(event);
	}

	public void syncDisplayIndex() {
		displayIndex = pendingAction;
		updateMenu();
	}

	public boolean hasTableData() {
		// & does not short-circuit, so hasChannel runs even when the marker does not match; a
		// buffer never built gives false.
		return cachedPlot != null
				? hasChannel((int) cachedPlot[1]) & cachedPlot[0] == 65535
				: false;
	}

	private float[] cachedPlot;
	private MenuItem unitItem;
	private MenuItem pressureUnitItem;
	private Runnable reconnectTask;

	public void buildPlotBuffer() {
		// With no table values the previous cachedPlot is kept unchanged.
		if (tableValues != null) {
			tableView.setPlotMode(true);
			// Layout is 4 header slots then the values, e.g. 16 table values give a 20-slot buffer
			// with values at 4..19.
			cachedPlot = new float[tableValues.length + 4];
			// marker, channel type and the two offsets precede the table values
			cachedPlot[0] = 65535;
			// The channel comes from infoSourceIndex when it is positive, otherwise from
			// baseValue.
			cachedPlot[1] = channelTypes[columnIndexMap[infoSourceIndex > 0 ? infoSourceIndex : baseValue]];
			cachedPlot[2] = bikeImage.offsetX;
			cachedPlot[3] = bikeImage.offsetY;
			System.arraycopy(tableValues, 0, cachedPlot, 4, tableValues.length);
		}
	}

}

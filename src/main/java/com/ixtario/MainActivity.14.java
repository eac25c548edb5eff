package com.ixtario;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Main screen activity. Most state is static so the helper objects can read it, and the activity
 * listens to its own slide, fade and translate animations.
 */
@SuppressLint({ "HandlerLeak", "DefaultLocale" })
public class MainActivity extends Activity implements Animation.AnimationListener {

    static boolean debugLog;
    private static boolean animationPending;
    static boolean tpmsMode;
    private static long lastEventTime;
    private static long lastUpdateTime;
    static boolean bluetoothTimeoutPosted;
    static boolean suspended;
    static String brand;
    static int bikeIndex;
    public static Context appContext;
    public static boolean adjustMode;
    static String logFileName;
    public static int[] columnIndexMap;
    static SensorView sensorView;
    static EcuProtocol commandScheduler;
    static EcuSession dataFrame;
    static ByteSearch connectionManager;
    static ConnectionManager boostGauge;
    static CsvExporter bikeImage;
    static LedBar ledBar;
    static TableData dataTables;
    protected static boolean editMode;
    public static int bleedStep;
    public static int currentState;
    public static byte[] dataBuffer;
    public static Typeface typeface;
    public static int sdkVersion;
    public static int pendingJobs;
    public static int screenWidth;
    public static int screenHeight;
    public static int protocol;
    public static int currentCommand;
    public static int pendingState;
    public static boolean bleedRunning;
    public static boolean debugSend;
    static boolean[] checkboxes;
    static String[] ecuCodes;
    static String[] mapNames;
    public static FileOutputStream logStream;
    public static OutputStreamWriter logWriter;
    private static String[] labels;
    private static boolean importExportEnabled;
    private static boolean demoMode2;
    static boolean bluetoothPermission = false;
    private static boolean initialized = false;
    static boolean autoConnect = false;
    private static boolean active = false;
    public static boolean tpmsEnabled = false;
    static boolean forceExit = false;
    static boolean bondRequested = false;
    private static boolean btEnabledByApp = false;
    public static boolean awaitingBusInit = false;
    public static boolean btConnected = false;
    public static boolean autoMode = false;
    public static boolean bluetoothPending = false;
    public static boolean dataReady = false;
    public static boolean checksumEnabled = false;
    static boolean hideHighlight = false;
    static int slideDirection = 0;
    public static int rowCursor = 0;
    public static int baseValue = 0;
    public static int infoSourceIndex = 0;
    public static int cursorLimit = 0;
    public static int mode = 0;
    public static int gaugeLevel = 0;
    public static boolean busy = false;
    public static boolean graphicMode = false;
    public static boolean displayFlag = false;
    public static boolean checksumOk = true;
    public static boolean autoSync = true;
    public static boolean tpmsRequested = false;
    public static boolean unsupportedA = false;
    public static boolean unsupportedB = false;
    public static boolean logEnabled2 = false;
    private static boolean exiting = false;

    boolean updatePending;
    boolean dirty;
    private MenuItem mapItem;
    private MenuItem graphicItem;
    private MenuItem infoMapItem;
    private MenuItem menuCodesItem;
    private MenuItem licensedItem;
    private MenuItem compareItem;
    private float downX;
    private float moveX;
    private float lastY;
    private float downY;
    private int commandStep;
    int animState;
    private MenuItem editItem;
    private MenuItem menuCalibrateItem;
    private MenuItem copyItem;
    private MenuItem infoMenuItem;
    private MenuItem importPcItem;
    private MenuItem importItem;
    private MenuItem exportItem;
    private MenuItem fglobalItem;
    private MenuItem menuClearItem;
    private MenuItem diagnosticItem;
    private MenuItem connectItem;
    private MenuItem logMenuItem;
    private MenuItem recordItem;
    private MenuItem sensorsItem;
    private MenuItem errorItem;
    private MenuItem adjItem;
    private MenuItem errorMenuItem;
    Dialog activeDialog;
    Animation animation;
    Animation fadeAnimation;
    int savedVersionCode;
    View diagnosticView;
    View bottomView;
    TableView tableView;
    GaugeMeter gaugeMeter;
    GaugeRpm gaugeRpm;
    StatusBar statusBar;
    CommandQueue commandSender;
    String mapInfo;
    private MenuItem datalogItem;
    private MenuItem menuFreezeNextItem;
    private MenuItem menuFreezePrevItem;
    private MenuItem extraSensorsItem;
    private MenuItem menuDemoItem;
    UsbManager usbManager;
    PendingIntent usbIntent;
    private MenuItem menuDisconnectItem;
    private MenuItem tpmsItem;
    private MenuItem logListItem;
    String deviceAddress;
    private Handler bluetoothTimeoutHandler;
    Handler cleanupHandler;
    Handler handlerB;
    private String[] altCommandNames;
    String deviceTitle;
    private String connectLabel;
    private String deviceName;
    private BluetoothAdapter bluetoothAdapter = null;
    public BluetoothConnection bluetoothService = null;
    private boolean busy2 = false;
    boolean stopRequested = false;
    boolean resumeRequested = false;
    private boolean connectEnabled = false;
    private int connectRetries = 2;
    int buildNumber = 1;
    String appVersion;
    private Runnable bluetoothTimeout;
    private Runnable bleedTick;
    private Runnable cleanupTask;
    private final BroadcastReceiver bluetoothReceiver;
    private final BroadcastReceiver usbReceiver;

	public void setState(int state) {
		// States other than 14, 11 and 8 are ignored.
		switch (state) {
		
		case 14:
			
			closeBluetoothLink();
			currentCommand = state;
			refreshState(false);
			
			break;

		case 11:
			
			EcuSession.step = 0;
			resetCommandState();
			break;

		case 8:

			clearBusInit();
			// With a Bluetooth link, command 8 is passed on through refreshState. Without one,
			// bleed and protocol state are reset locally.
			if (btConnected) {
				currentCommand = state;
				refreshState(false);
			} else {
				bleedRunning = false;
				bleedStep = 0;
				currentState = 2;
				EcuSession.step = 0;
				EcuProtocol.setState(-1);
				EcuSession.currentMode = Mode.MODE_NULL;
			}
			break;

		default:
			break;
		}
	}

	public void stopSession(boolean notifyBleedFactor) {
		// The bleed tick is removed first so no further tick runs against the state being reset
		// below.
		cleanupHandler.removeCallbacks(bleedTick);
		if (btConnected) {
			currentCommand = protocol;
			EcuSession.setMode(Mode.MODE_NULL);
			
		} else {
			currentState = -1;
			
			EcuProtocol.position = 0;
			EcuProtocol.remaining = 0;
			EcuProtocol.setState(8);
			EcuProtocol.count = 0;
			EcuSession.setMode(Mode.MODE_NULL);
		}
		
		// The scheduled command 8 is sent only after the local reset above has been done.
		if (notifyBleedFactor) {
			scheduleCommand(8, 0);
		}
	}

	public void disableTpms(boolean notifyBleedFactor) {
		
		tpmsMode = false;
		tpmsRequested = false;
		statusBar.setTPMSMode(tpmsMode);
		if (autoMode) {
			currentCommand = protocol;
			refreshState(false);
		}
		if (notifyBleedFactor) {
			scheduleCommand(11, 0);
		}
		
	}

	public void notifyTpms(boolean switchScreen) {
		handlerB.removeCallbacks(cleanupTask);
		boolean proceed;
        // Command 11 is chosen only outside adjust mode while pendingState is 2. Otherwise the
        // protocol command is restored.
        if (!adjustMode && (pendingState == 2)) {
			proceed = true;
		} else {
			proceed = false;
		}
        currentCommand = proceed ? 11 : protocol;
		refreshState(false);
		// switchScreen takes priority: the screen change is scheduled, and no toast or dialog
		// cancel happens.
		if (switchScreen) {
			scheduleCommand(9, 0);
		} else if (proceed) {
			showToast(tpmsEnabled ? getText(R.string.tpms_en).toString() : getText(R.string.tpms_di).toString(), true);
			cancelCurrentDialog();

		}
		
	}

	public void finishMode(boolean failed) {
		// taskActive is read before it is cleared, and it decides whether the abort alert is
		// shown. A failure alert takes precedence over the abort alert.
		boolean aborted = EcuSession.taskActive;
		EcuSession.currentMode = Mode.MODE_NULL;
		EcuSession.taskActive = false;

		EcuSession.transferActive = false;

		if (failed) {
			showAlert(null, null, commandScheduler.getErrorMessage(ErrorCode.ERR_FAILED), 0,
					2, 2, 0);

		} else if (aborted) {
			showAlert(null, null, commandScheduler.getErrorMessage(ErrorCode.ERR_ABORT), 0,
					3, 2, 0);

		}
		
		stopLog();
		
		shutdown(false);
	}

	
	public void shutdown(boolean forced) {

		// Dialogs are dismissed before the scheduler stops, and the forced flag is recorded for
		// later.
		cancelCurrentDialog();
		cancelAltDialog();


		forceExit = forced;
		
		commandScheduler.stop();

	
		// Log streams are left untouched while exiting. An IOException from flush or close is
		// swallowed and logged only when debugLog is set.
		if (!exiting) {
			try {
			if (logWriter != null) {
				logWriter.flush();
				logWriter.close();
			}

			if (logStream != null)
				logStream.close();

				} catch (IOException e) {
				if (debugLog) {
					Log.e("MainActivity", Log.getStackTraceString(e));
				}
			}
		}

		resetAutoMode();

	}

	public void resetTouch() {
		downX = 0;
		moveX = 0;
		lastY = 0;
		downY = 0;
		
	}
	
	// Each item is null-checked, so items not yet assigned are simply skipped.
	public void updateMenu() {

		boolean readSensors = EcuSession.currentMode == Mode.MODE_READ_SENSORS;
		boolean walbroTps = EcuSession.currentMode == Mode.MODE_WALBRO_TPS;
		boolean walbroSensors = EcuSession.currentMode == Mode.MODE_WALBRO_SENSORS;

		if (mapItem != null) {
			mapItem.setEnabled(EcuSession.taskActive || EcuSession.transferActive || mode != 0 ? false : true);
			mapItem.setVisible(mode == 0 && bluetoothPermission ? true : false);
		}
		
		if (compareItem != null) {
			compareItem.setVisible(!autoSync ? true : false);
		}
		
		if (importPcItem != null) {
			importPcItem.setVisible(!autoSync ? true : false);
		}
		
		if (menuCodesItem != null) {
			menuCodesItem.setVisible(!autoSync ? true : false);
			menuCodesItem.setEnabled((ecuCodes != null) || mapNames != null ? true : false);
		}
		
		if (infoMapItem != null) {
			infoMapItem.setVisible(!autoSync ? true : false);
			infoMapItem.setEnabled(mapInfo != null ? true : false);
		}
		
		if (licensedItem != null) {
			licensedItem.setVisible(!autoSync ? true : false);
			licensedItem.setEnabled(displayFlag ? true : false);
		}
		
		if (editItem != null) {
			editItem.setVisible(mode == 0 && bluetoothPermission && !autoSync ? true : false);
			editItem.setEnabled(EcuSession.taskActive || EcuSession.transferActive || mode != 0 ? false : true);
		}
		
		if (menuCalibrateItem != null) {
			menuCalibrateItem.setEnabled(connectEnabled && displayFlag ? true : false);
		}
		
		if (copyItem != null) {
			copyItem.setEnabled(connectEnabled ? true : false);
		}

		if (infoMenuItem != null) {
			infoMenuItem.setEnabled(!busy & busy2);
		}
		
		if(importItem!=null){ importItem.setVisible( importExportEnabled & connectEnabled ? true: false);   }
		if(exportItem!=null){exportItem.setVisible(importExportEnabled ?true: false);}
		
		if(graphicItem!=null){
			graphicItem.setEnabled(autoSync ? false: true);
			graphicItem.setChecked(graphicMode);
		}
		
		if(fglobalItem!=null){
			fglobalItem.setEnabled(!autoSync && (TableData.tableCount>1));
			fglobalItem.setChecked( checksumOk );
		}
		
		if(menuClearItem!=null){
			menuClearItem.setEnabled(!autoSync && (dataBuffer[0] > 0));
		}
		
		if(connectItem!=null){
			connectItem.setTitle(autoMode? deviceName: connectLabel);
			connectItem.setEnabled( autoConnect  && !(bluetoothPending || EcuSession.transferActive || dirty ));
		}
		
		
		// The non-short-circuit | binds tighter than &&, so this reads mode == 0 && autoMode &&
		// (!btConnected | editMode).
		if(logMenuItem!=null){ (logMenuItem).setVisible( mode == 0 && autoMode && !(btConnected) | editMode);
		    logMenuItem.setEnabled( ( readSensors | walbroSensors) && autoMode && bluetoothPermission && EcuSession.loggingSupported
		    		&& pendingJobs == 0 && EcuSession.ecuId != 0);}
		
		
		// As above, | groups first: mode == 0 && autoMode && (!btConnected | editMode) &&
		// displayFlag.
		if(recordItem!=null){ (recordItem).setVisible( mode == 0 && autoMode && !(btConnected) | editMode && displayFlag);
		    // The last term is (ecuId != 0) | debugSend. debugSend can stand in for a known ECU
		    // id, but it does not bypass the autoMode, bluetoothPermission, autoSync,
		    // TableData.loaded or pendingJobs checks.
		    recordItem.setEnabled( ( readSensors | walbroSensors | debugSend) && autoMode && bluetoothPermission && !autoSync && TableData.loaded
		    		&& pendingJobs == 0 && EcuSession.ecuId != 0 | debugSend);}
		
		if(sensorsItem!=null){
		    sensorsItem.setVisible( autoMode);
		    sensorsItem.setEnabled(( walbroSensors | readSensors | walbroTps) && autoMode && EcuSession.ecuId != 0);}
		
		if(errorItem!=null){
			if(mode>0 && autoMode){ (errorItem).setVisible( true);}
			else{  (errorItem).setVisible( false);}
			errorItem.setEnabled(  (( readSensors | walbroTps ) && autoMode ) && !(unsupportedA | unsupportedB) );}
		
		if(errorMenuItem!=null){
			if(mode>0 && autoMode && !EcuSession.isWalbro){(errorMenuItem).setVisible( true);}
			else{ (errorMenuItem).setVisible( false);}
			errorMenuItem.setEnabled( ( (readSensors && autoMode && ! ((mode == 3) & logEnabled2) ) && (altCommandNames != null) )
					&& ! (unsupportedA | unsupportedB) && displayFlag);}
	
		if(adjItem!=null){
			if(mode>0 && EcuSession.isWalbro ){ (adjItem).setVisible(true);}
			else{ (adjItem).setVisible(false);}
			adjItem.setEnabled(  walbroTps && autoMode && mode == 2 && displayFlag);}
		
		if(menuDisconnectItem!=null){ (menuDisconnectItem).setVisible( !autoMode);
			(menuDisconnectItem).setEnabled(autoConnect && !autoMode && !bluetoothPending);}
		
		if(logListItem!=null){
			(logListItem).setEnabled( !autoMode && logEnabled2);
		}
		
		if(datalogItem!=null){
			(datalogItem).setVisible(mode>0 && !tpmsMode && !autoMode && bluetoothPermission);
		}
		
		// This reads datalogItem's visibility, so it must stay after the datalogItem update above.
		if(menuFreezeNextItem!=null){(menuFreezeNextItem).setVisible((datalogItem).isVisible() && mode==1 && displayFlag);
		}
		
		if(menuFreezePrevItem!=null){(menuFreezePrevItem).setVisible( ( mode==3 ) && logFileName!="");
		}
		
		if(diagnosticItem!=null){diagnosticItem.setVisible( !tpmsMode);
		}
		
		if(extraSensorsItem!=null){
			extraSensorsItem.setVisible( (readSensors && autoMode && EcuSession.extendedSensors && checksumEnabled) );
		}
		
		
		if(menuDemoItem!=null){
			menuDemoItem.setVisible( readSensors && autoMode && EcuSession.extendedSensors
				&& editMode && checksumEnabled ? true : false);
		}
		
		if(tpmsItem!=null){
			tpmsItem.setVisible( tpmsMode);
		}
		
		
		refreshAnimState();
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (checksumEnabled)
			Log.d("MainActivity", "onActivityResult " + resultCode);
		switch (requestCode) {
			case 2:
				// On OK, the break sits inside the if, so the reset below runs only for a non-OK
				// result.
				if (resultCode == Activity.RESULT_OK) {
					logEntry(4, "");
					connectFromIntent(data);
					break;
				}
				bluetoothPending = false;
				ledBar.setActive(false);
				gaugeRpm.update(gaugeLevel, mode == 1);
				sensorView.update(gaugeLevel, true);
				break;
			case 3:
				// Any pending Bluetooth timeout is cancelled before the result is acted on,
				// whatever the result.
				if (bluetoothTimeoutPosted)
					bluetoothTimeoutHandler.removeCallbacks(bluetoothTimeout);
				if (resultCode == Activity.RESULT_OK) {
					// The Bluetooth service is created in both branches if it is missing, so a
					// refused enable still leaves one in place.
					if (bluetoothService == null)
						setupChat2();
					btEnabledByApp = true;
					btConnected = true;
					if (bondRequested)
						bondDeviceNow();
				} else {
					// User did not enable Bluetooth or an error occurred
					bluetoothPending = false;
					Toast.makeText(this,
							getText(R.string.bt_not_enabled).toString(),
							Toast.LENGTH_SHORT).show();
					
					if (bluetoothService == null)
					setupChat2();
				}


				break;
			case 8:
				connectRetries = data.getIntExtra("ZOOM", 0);
				break;
				
			case 10:
				
				hideHighlight = false;
				// SAVE > 0 applies the scaling and table changes. Otherwise the channel display is
				// restored from infoSourceIndex, or from baseValue when that is 0.
				if (data.getIntExtra("SAVE", 0) > 0) {
					applyScaling();
					tableView.applyChanges();
				} else {
					configureChannel(infoSourceIndex>0? infoSourceIndex: baseValue);
				}
				clearTransientState();
				break;
			case 16:
				handleAction(true, false);
				break;
			default:
				break;
		}

		// Menu state is refreshed after every result, including unknown request codes.
		updateMenu();
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		int xOffset = 0, yOffset = 0;
		// Both animations load the same resource but are separate objects, and this method tells
		// them apart by identity, so they must not be shared. The translate animations started
		// below also report here and fall through to the animationPending branch.
		if (animation == this.animation) {
			
			switch (slideDirection) {
			case 0:
			case 1:
				
					// Direction 0 slides the new content in from the right edge, and direction 1
					// from the left.
					xOffset = slideDirection == 0? screenWidth : -screenWidth;
					
					updateViews();
					
					if(infoSourceIndex >0) {configureChannel(infoSourceIndex);}
					else{
						configureChannel(baseValue);
					
                    }
				
				break;
			case 2: //Движение вниз по списку (или параметров, или каналов)
				yOffset = screenHeight;
				if(infoSourceIndex ==0){
					// This steps to the next channel, then skips entries marked -1 in
					// TableData.channels. The skip stops at the last index of columnIndexMap even
					// if that entry is also -1.
					if(baseValue<columnIndexMap.length-1 && baseValue < TableData.channels.length-1) baseValue+=1;
			    	while(TableData.channels[baseValue] == -1 && baseValue < columnIndexMap.length-1){baseValue+=1;} 
				    	
                    configureChannel(baseValue);
				    
				}else{
					rowCursor += 1;
					
					// Row 1 allows 4, row 2 allows 2, row 3 allows 6, and any other row 0.
					cursorLimit=rowCursor==1?4: rowCursor == 2? 2: rowCursor==3?6:0;
					configureChannel(infoSourceIndex);
				}
				break;
			case 3: //Движение вверх по списку (или параметров, или каналов)
				yOffset = -screenHeight;
				if(infoSourceIndex ==0){
					// This steps back and skips -1 channels, stopping at index 0 even if that
					// entry is -1.
					if(baseValue>0) baseValue-=1;
					while(TableData.channels[baseValue] == -1 && baseValue >0){baseValue-=1;}
					
					configureChannel(baseValue);
					
				}else{
					rowCursor --;
			        
    		        cursorLimit=rowCursor==1?4: rowCursor == 2? 2: rowCursor==3?6:0;
					configureChannel(infoSourceIndex);
				}
				break;
			default:
				break;
					
			}
			
			
			// The animation starts at the offset chosen above and ends at 0, so the view slides
			// back into place.
			TranslateAnimation anim = new TranslateAnimation(xOffset, 0, yOffset, 0);
			anim.setDuration(300);
			anim.setAnimationListener(this);
                // Mode 0 animates the map view, modes 1 and 2 the diagnostic view, and mode 3 and
                // above the sensor view. The status bar always moves with it.
                View activeView = mode == 0 ? bottomView :
                        (mode < 3 ? diagnosticView : sensorView);
                activeView.startAnimation(anim);
                statusBar.startAnimation(anim);
		
				updateMenu();	

			
		} else if (animation == fadeAnimation) {
			yOffset = slideDirection == 2? screenHeight : (slideDirection == 3? -screenHeight : 0);
			configureChannel(baseValue);
			
			
			TranslateAnimation anim = new TranslateAnimation(0, 0, yOffset, 0);
			anim.setDuration(300);
			anim.setAnimationListener(this);
			
				bottomView.startAnimation(anim);
			
			statusBar.startAnimation(anim);
		} else if (animationPending) {
			animationPending = false;
			finishAnimation();
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}

	@Override
	public void onAnimationStart(Animation animation) {}

	@Override
	public void onBackPressed() {
		if (!dataReady) {
			applyScaling();
			// The | operator calls hasPendingWork() even when displayFlag is false. Without
			// displayFlag the exit prompt is always shown.
			if (!hasPendingWork() | !displayFlag) {
				showAlert(null, null, null, R.string.exit_prog,
						9, 3, 1);
			} else if (displayFlag){
				enterDialogMode(1);
			}
				
		} else {
			refreshStatus();
			updateMenu();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		layoutViewsSafely();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		typeface = Typeface.createFromAsset(getAssets(), "fonts/ds-digib.ttf");

		
		sdkVersion = Build.VERSION.SDK_INT;
		setContentView(R.layout.activity_main);

		try {
			
			// This keeps the screen on and shows the activity over the lock screen. Failures here
			// are ignored so start-up continues.
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
					| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

			KeyguardManager.KeyguardLock keyguardLock = km.newKeyguardLock("keyguard");

			keyguardLock.disableKeyguard();

		} catch (Exception e) {
			if (debugLog) Log.e("MainActivity", Log.getStackTraceString(e));
		}

		MainActivity.appContext = getApplicationContext();
		checksumEnabled = false;
		// checksumEnabled is forced false just above, so debugLog starts false and displayFlag
		// depends only on the store check.
		demoMode2 = checksumEnabled ||  exiting;
        debugLog = checksumEnabled;
        displayFlag = isInstalledFromStore(appContext) | checksumEnabled;
		Display display = getWindow().getWindowManager().getDefaultDisplay();


		Point p = new Point(0, 0);
		display.getSize(p);

		// Width and height are taken as the longer and shorter side whatever the current
		// orientation. For example, a 1080x2340 display gives screenWidth 2340 and screenHeight
		// 1080.
		screenWidth = Math.max(p.x, p.y);
		screenHeight = Math.min(p.x, p.y);


		// Create Slide Animation
		animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
		fadeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);

		animation.setAnimationListener(this);
		fadeAnimation.setAnimationListener(this);

		ensureLogDirs();

		// Load view layouts
		
		bottomView = findViewById(R.id.view_map);
		
		diagnosticView = findViewById(R.id.view_diagnostic);
		
		
		tableView = (TableView) findViewById(R.id.TableEdit);
		
		sensorView = (SensorView) findViewById(R.id.allSensors);
		
		gaugeMeter = (GaugeMeter) findViewById(R.id.GaugeSpeed);
		gaugeRpm = (GaugeRpm) findViewById(R.id.GaugeRpm);
		
		statusBar = (StatusBar) findViewById(R.id.StatusBar);
		ledBar = (LedBar) findViewById(R.id.LedBar);

		connectLabel = getText(R.string.connect).toString();
		deviceName = getText(R.string.disconnect).toString();
		commandStep = 0;
		// Construction order matters here. EcuSession takes commandScheduler and boostGauge,
		// ByteSearch takes bikeImage and dataTables, and CommandQueue takes boostGauge, so those
		// are built first.
		commandScheduler = new EcuProtocol(this);
		
		bikeImage = new CsvExporter(this);
		dataTables = new TableData(this);
		boostGauge = new ConnectionManager(this, gaugeMeter, gaugeRpm, statusBar);
		dataFrame = new EcuSession(this, commandScheduler, gaugeRpm, statusBar, boostGauge);
	
		connectionManager = new ByteSearch(this, appContext, tableView, bikeImage, dataTables);
		commandSender = new CommandQueue(this, boostGauge);

		usbManager = (UsbManager) getSystemService(USB_SERVICE);
		// The permission PendingIntent and the receiver filter use the same action string. They
		// must match for permission replies to arrive, and the same receiver also gets attach and
		// detach events.
		usbIntent = PendingIntent.getBroadcast(
			this, 0, new Intent("com.ixtario.USB_PERMISSION"), 0);
		IntentFilter usbFilter = new IntentFilter("com.ixtario.USB_PERMISSION");
		usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		registerReceiver(usbReceiver, usbFilter);

		IntentFilter bondFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		registerReceiver(bluetoothReceiver, bondFilter);

		// Load preferences
		loadPreferences();

		// This runs after loadPreferences, so the brand passed is whatever that call left in
		// place.
		EcuSession.setBrand(brand);
		// Setup the table data

					tableView.init(this, bikeImage);

		updateViews();

		connectionManager.load();
		
		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			if (debugLog) Log.e("MainActivity", Log.getStackTraceString(e));
		}
		
		if (pInfo != null) {
			buildNumber = pInfo.versionCode;
			appVersion = pInfo.versionName;
		}
		
		
		// buildNumber stays 1 if package info can't be read. Any mismatch with savedVersionCode
		// shows the upgrade dialog instead of the requirement check.
		if (buildNumber != savedVersionCode) {
			showUpgradeDialog();
		} else {
			checkRequirements();
		}
				
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		
		float factor;
		for(int i = 0; i < menu.size(); i++) {
			MenuItem mi = menu.getItem(i);
			// Items with order 0 or below get titles 1.25 times the normal size, and the others
			// keep the normal size.
			factor = (mi.getOrder() > 0)? 1f: 1.25f;
			SpannableString s = new SpannableString(mi.getTitle());
			s.setSpan(new RelativeSizeSpan(factor), 0, s.length(), 0);
			mi.setTitle(s);
		}
		
		return true;
	}

	@Override
	public void onDestroy() {
		shutdown(false);

		// Bluetooth is switched off only when this app turned it on itself, which the
		// enable-request branch in onActivityResult records in btEnabledByApp.
		if (bluetoothAdapter != null
				&& bluetoothAdapter.isEnabled() 
				&& btEnabledByApp)
			bluetoothAdapter.disable();

		try {
			KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
			KeyguardManager.KeyguardLock keyguardLock = km.newKeyguardLock("keyguard");
			keyguardLock.reenableKeyguard();
		} catch (Exception e) {
			if (debugLog) Log.e("MainActivity", Log.getStackTraceString(e));
		}

		// The process is killed here, so super.onDestroy() below never runs. Anything that must
		// happen on exit has to come before this line.
		android.os.Process.killProcess(android.os.Process.myPid());

		super.onDestroy();
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = true;
		// The menu key is consumed and toggles the action bar, while other keys go to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			toggleActionBar(true);
		} else {
			handled = super.onKeyUp(keyCode, event);
		}
		
		return handled;
		
	}
	
	@Override
    public final boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = true;
		if (item.getTitle() instanceof SpannableString) {

	        SpannableString s = (SpannableString)item.getTitle();
	        Object[] spans = s.getSpans(0, s.length(), Object.class);
	        if (spans != null && spans.length > 0) {
		        // Pass a plain-text title while the selection is handled, then restore the styled one
		        item.setTitleCondensed(s.toString());
		        result = super.onMenuItemSelected(featureId, item);
		        item.setTitleCondensed(s);
	        } else result = super.onMenuItemSelected(featureId, item);
		}
		else result = super.onMenuItemSelected(featureId, item);
		return result;
    }
	
}

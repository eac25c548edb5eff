package com.ixtario;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import java.io.File;

@SuppressLint({ "DefaultLocale", "HandlerLeak" })
public class MainActivity extends Activity implements Animation.AnimationListener {

    static boolean debugLog;
    static boolean debugEnabled;
    private static boolean animationPending;
    static boolean tpmsMode;
    private static int channelCode;
    private static String[] sensorNames;
    private static long elapsedMillis;
    static boolean absActive;
    static int mapSaveType;
    private static int swipeMode;
    static int agreementStep;
    private static String connectedDeviceName;
    static int bikeIndex;
    public static boolean badDevice;
    public static boolean pendingStop;
    static boolean liveStarted;
    public static com.a.a.b cacheLoader;
    static int savedCellIndex;
    static boolean dumpMode;
    static boolean gpsEnabled;
    public static Rect bounds;
    static SensorView sensorView;
    static CommandScheduler commandScheduler;
    static BoostGauge boostGauge;
    static LedBar ledBar;
    public static int currentState;
    public static int ftdiMode;
    public static int currentGroup;
    public static int screenWidth;
    public static int screenHeight;
    public static int ftdiState;
    public static int protocol;
    public static boolean sendFlagC;
    public static boolean debugSend;
    private static String[] deviceNames;
    private static boolean pendingSave = false;
    static boolean bluetoothPermission = false;
    public static boolean secureAccess = false;
    static boolean forceExit = false;
    static boolean bondRequested = false;
    static boolean connected = true;
    public static boolean allowSend = false;
    public static boolean btConnected = false;
    public static boolean autoMode = false;
    public static boolean linkActive = false;
    public static boolean bluetoothPending = false;
    public static boolean dataReady = false;
    public static boolean milesUnit = false;
    public static boolean tempUnit = false;
    public static boolean checksumEnabled = false;
    static boolean showHints = true;
    public static int mode = 0;
    public static int speedUnit = 0;
    public static boolean busy = false;
    public static boolean displayFlag = false;
    public static boolean logEnabled2 = false;
    private static boolean exiting2 = false;
    private boolean fileExists;
    private RectF rectTop;
    private RectF leftRect;
    private RectF rectLeft;
    private RectF rectRight;
    private RectF gridRect;
    private MenuItem compareItem;
    private MenuItem infoMapItem;
    private MenuItem menuCodesItem;
    private MenuItem graphicItem;
    private MenuItem settingsItem;
    boolean allowAllFlag;
    boolean dataSent;
    int animState;
    private int lastAction;
    int touchX;
    int touchY;
    private MenuItem exportItem;
    private MenuItem importItem;
    ProgressBar progressBar;
    TextView percentView;
    Animation animation;
    View diagnosticView;
    TableView tableView;
    GaugeRpm gaugeRpm;
    StatusBar statusBar;
    GpsTracker gpsTracker;
    UsbDevice usbDevice;
    UsbManager usbManager;
    PendingIntent usbIntent;
    private MenuItem speedUnitItem;
    private MenuItem tempUnitItem;
    String lastMessage;
    private File exportFile;
    private Handler loopHandler;
    private Handler commandHandler;
    Handler handler;
    Handler handler2;
    Handler handler3;
    Handler handler4;
    Handler handler5;
    Handler handlerB;
    private String[] fileExtensions;
    private String currentTitle;
    com.a.a.i bluetoothLink = null;
    public boolean stopRequested = false;
    private BluetoothAdapter bluetoothAdapter = null;
    boolean tpmsHeld = false;
    int requestCount = 0;
    int listIndex = 0;
    private int confirmCount = 2;
    int buildNumber = 1;
    String appVersion;

    private void showEcuInfo() {
        String vin = EcuSession.info[63];
        if (vin == null)
            vin = "";
        String message = getText(R.string.vin).toString() + " " + vin;
        String obs = "";
        StringBuilder templates = new StringBuilder();
        String ecu = EcuSession.info[65];
        int level = displayFlag ? 3 : 1;
        // Size of the map signature depends on the ECU group
        int sz = 40;
        // Group 0 keeps 40. largeMap is tested before group 40, so a large map in group 40 gets
        // 80, not 4096. Any other group gets 0, which skips the catalog lookup and leaves obs
        // empty.
        if (currentGroup != 0) {
            if (currentGroup == 10)
                sz = 8;
            else if (EcuSession.largeMap)
                sz = 80;
            else if (currentGroup == 40)
                sz = 4096;
            else
                sz = 0;
        }
        if (sz > 0) {
            obs = MapCatalog.latestVersion(ecu);
            String sig = MapCatalog.describe(ecu, sz, 1);
            if (!sig.equals(""))
                templates.append(sig + "\r\n");
        }
        String mark = "";
        // A "*" after the map name flags that the catalog reports a newer map.
        if (!obs.equals(""))
            mark = "*";
        String dateStr = "";
        if (EcuSession.info[68] != null)
            dateStr = "  (" + EcuSession.info[68] + ")";
        templates.append(getText(R.string.ecu_type).toString() + " " + EcuSession.info[62] + "\r\n");
        boolean big = EcuSession.checksumEcu | EcuSession.crcEcu | EcuSession.signedEcu;
        if (big) {
            // The reference line appears only when referenceCode is empty.
            if (EcuSession.referenceCode.length() == 0)
                templates.append(getText(R.string.reference).toString() + " " + EcuSession.info[64] + "\r\n");
            templates.append("\r\n" + getText(R.string.checksum).toString() + " " + EcuSession.info[72] + "\r\n");
        } else if (checksumEnabled && EcuSession.info[64] != null && !EcuSession.hideSerial) {
            templates.append(getText(R.string.serial).toString() + " " + EcuSession.info[64] + "\r\n");
        }
        // The download total is hidden when absent or "0".
        if (EcuSession.info[66] != null && !EcuSession.info[66].equals("0"))
            templates.append(getText(R.string.total_download).toString() + " " + EcuSession.info[66] + "\r\n");
        templates.append(getText(R.string.map).toString() + " " + ecu + mark + dateStr + "\r\n");
        if (!obs.equals("")) {
            templates.append("\r\n" + getText(R.string.obsolete).toString());
            // For "?" only the obsolete note is added, with no latest map name.
            if (!obs.equals("?"))
                templates.append(getText(R.string.latest_map).toString() + " " + obs);
        }
        showDialog(message, null, templates.toString(), 0, 4, level, 25);
    }

    private void showMapList() {
        String secondMap = EcuSession.info[85];
        String map = EcuSession.info[65];
        // The size is 2 when a second map exists, 1 when only a non-empty primary map exists, and
        // 0 otherwise. The loop reads info[65] and then info[85], because 65 + 1 * 20 = 85.
        String[] maps = new String[secondMap == null ? !map.equals("") ? 1 : 0 : 2];
        int count;
        for (count = 0; count < maps.length; count++)
            maps[count] = EcuSession.info[65 + count * 20];
        // Unknown ECU is shown when no map name exists, or when the catalog has no entries but one
        // is required.
        if (count <= 0 || !(MapCatalog.entries != null | !EcuSession.catalogRequired)) {
            showDialog(null, null, null, R.string.unknown_ecu, 2, 1, 0);
        } else
            showDialog(null, maps, null, 0, 10, 3, 9);
    }

    private void showSpeedSettings() {
        // GPS is switched off first so the checkbox never opens ticked when the tracker is
        // unavailable.
        if (gpsEnabled && !gpsTracker.isAvailable())
            gpsEnabled = false;
        final int gpsOption = speedUnit;
        boolean[] selections = {gpsOption == 1, gpsEnabled};
        String[] values = {getText(R.string.mph).toString(),
                getText(R.string.gps_speed).toString()};
        String buttonLabels[] = getResources().getStringArray(R.array.btn_alert);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getText(R.string.speed_setting).toString());
        builder.setMultiChoiceItems(values, selections, new SpeedChoiceListener(this));
        builder.setCancelable(true);
        // The values as they were when the dialog opened are handed to the confirm listener.
        final boolean gpsOptionCopy = gpsEnabled;
        builder.setPositiveButton(buttonLabels[1], new SpeedConfirmListener(this, selections, gpsOption, gpsOptionCopy));
        builder.setNegativeButton(buttonLabels[0], new SpeedCancelListener(this));
        builder.create();
        builder.show();
    }

    private void showAgreement() {
        // Two digits from the build number: 7 gives "07" and 123 gives "23".
        String version = String.format("%02d", buildNumber % 100);
        // The beta suffix wins. Otherwise the demo suffix appears when displayFlag is off.
        String suffix = exiting2 ? " " + getText(R.string.beta).toString() : !displayFlag
                ? " " + getText(R.string.demo_version).toString() : "";
        String title = getText(R.string.app_name).toString() + " v" + appVersion + "." + version + suffix;
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
                android.R.style.Theme_Holo_Light_Dialog));
        builder.setTitle(title);
        builder.setIcon(R.drawable.icon);
        builder.setMessage(Html.fromHtml(getText(R.string.agreement).toString()));
        builder.setCancelable(false);
        builder.setNegativeButton(getText(R.string.refuse).toString(), new AgreementRefuseListener(this));
        builder.setPositiveButton(getText(R.string.accept).toString(), new AgreementAcceptListener(this));
        AlertDialog alert = builder.create();
        alert.show();
        ((TextView) alert.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
        agreementStep = 0;
    }

    private void showGlossary() {
        String title = getText(R.string.glos_name).toString();
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
                android.R.style.Theme_Holo_Light_Dialog));
        builder.setTitle(title);
        builder.setIcon(R.drawable.icon);
        builder.setMessage(Html.fromHtml(getText(R.string.glossary).toString()));
        builder.setCancelable(false);
        builder.setPositiveButton(getText(R.string.close).toString(), new GlossaryCloseListener(this));
        builder.create();
        builder.show();
    }

    private void initFtdi() {
        // Cleared first so a thrown creation error leaves null, not a previous loader.
        cacheLoader = null;
        try {
            cacheLoader = com.a.a.b.a(this);
            // The message is logged only when the loader exists, the call with 1027 and 48960
            // returns false, and checksumEnabled is set.
            if (!(cacheLoader == null || cacheLoader.a(1027, 48960) || !checksumEnabled))
                Log.i("ftd2xx-java", "setVIDPID Error");
        } catch (com.a.a.e e) {
            if (debugLog)
                Log.e("MainActivity", Log.getStackTraceString(e));
        }
    }

    private void checkAdapters() {
        try {
            if (false) {
                throw (InterruptedException) null;
            }
            // Passes true only when connected is set and ftdiMode is positive.
            CommandScheduler.init(connected && !(ftdiMode <= 0));
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled())
                btConnected = !(CommandScheduler.deviceCount >= 1) ? true : false;
            else
                btConnected = false;
        } catch (InterruptedException e) {
            if (debugLog)
                Log.e("MainActivity", Log.getStackTraceString(e));
        }
    }

    // Looks for an FTDI adapter (vendor 0x0403) and asks for USB permission
    private String findUsbDevice() {
        // Outcome codes: -1 means no device with vendor 1027 (0x0403) was found, 0 means one was
        // found but CommandScheduler.deviceCount is 0, and 1 means one was found and the scheduler
        // counts at least one device.
        ftdiState = -1;
        for (UsbDevice device: usbManager.getDeviceList().values()) {
            // The field is overwritten on every pass, so after a search with no FTDI match it
            // holds the last listed device, not null.
            usbDevice = device;
            final int usbVendorId = usbDevice.getVendorId();
            final int usbProductId = usbDevice.getProductId();
            if (usbVendorId != 1027)
                continue;
            // This is set before the permission request. Afterwards connect() only rescans through
            // this method unless allowAllFlag is set.
            dataSent = true;
            usbManager.requestPermission(usbDevice, usbIntent);
            // Both ids are printed as four hex digits, so vendor 1027 appears as "0403".
            final String usbInfo = String.format("%04x", usbVendorId)
                    + " & "
                    + String.format("%04x", usbProductId);
            ftdiState = (usbVendorId != 1027 || CommandScheduler.deviceCount <= 0) ? 0 : 1;
            // Only the first matching device is reported and asked for permission.
            return usbInfo;
        }
        return null;
    }

    private void startScreenAnimation() {
        View view;
        if (mode == 2)
            view = diagnosticView;
        else
            view = sensorView;
        // The diagnostic view animates in mode 2, and the sensor view in every other mode.
        view.startAnimation(animation);
        statusBar.startAnimation(animation);
        animationPending = true;
    }

    private void initTouchAreas() {
        // Areas are fractions of the screen. On 1000x600, leftRect spans (600,468) to (760,552).
        // rectTop extends past the right edge, and rectRight and gridRect cover the same
        // bottom-left strip.
        rectTop = new RectF(0, screenHeight * 0.2f, screenWidth * 1.08f, screenHeight * 0.95f);
        leftRect = new RectF(screenWidth * 0.6f, screenHeight * 0.78f, screenWidth * 0.76f, screenHeight * 0.92f);
        rectLeft = new RectF(screenWidth * 0.76f, screenHeight * 0.9f, screenWidth * 0.88f, screenHeight * 0.98f);
        rectRight = new RectF(screenWidth * 0.008f, screenHeight * 0.92f, screenWidth * 0.09f, screenHeight);
        gridRect = new RectF(screenWidth * 0.008f, screenHeight * 0.92f, screenWidth * 0.09f, screenHeight);
        bounds = new Rect(0, 0, 0, 0);
    }

    private void resetTable() {
        // savedCellIndex is reset only when leaving the busy state.
        if (busy) {
            busy = false;
            savedCellIndex = 0;
        }
        tableView.refresh();
    }

    private void updateUnitTitles() {
        // The menu items are null until the menu is built. The Units array holds speed names at 0
        // and 1 and temperature names at 2 and 3.
        if (!(speedUnitItem == null || tempUnitItem == null)) {
            String[] units = getResources()
                    .getStringArray(R.array.Units);
            speedUnitItem.setTitle(milesUnit ? units[1] : units[0]);
            tempUnitItem.setTitle(tempUnit ? units[3] : units[2]);
        }
    }

    private void connect() {
        refreshStatus();
        badDevice = false;
        secureAccess = false;
        bluetoothPending = !autoMode;
        if (autoMode) {
            finishMode(false);
            updateState(true, false, 0);
        } else if (!dataSent || allowAllFlag) {
            if (!(CommandScheduler.deviceCount >= 1)) {
                final String usbInfo = findUsbDevice();
                // checkFtdi may receive null when no FTDI device was found.
                if (ftdiState > 0)
                    connectDevice();
                else
                    checkFtdi(usbInfo);
            } else
                connectDevice();
        } else
            findUsbDevice();
    }

    private void connectDevice() {
        bondRequested = false;
        sendFlagC = false;
        pendingStop = false;
        debugSend = false;
        linkActive = false;
        currentState = -1;
        // forceExit is consumed once. When set outside autoMode it is cleared and this call opens
        // nothing.
        if (forceExit && !autoMode)
            forceExit = false;
        else {
            openLogFile();
            if ((mode & 1) != 1) {
                logEnabled2 = false;
                statusBar.setLogging(false, false);
            }
            EcuSession.mode = SessionMode.MODE_NULL;
            if (CommandScheduler.deviceCount > 0)
                linkActive = commandScheduler.open();
            // A failed or skipped open leaves autoMode false, which leads to autoConnectDevice
            // below.
            autoMode = linkActive;
            // Counters restart for every connection attempt.
            CommandScheduler.sentCount = 0;
            CommandScheduler.receivedCount = 0;
            CommandScheduler.errorCount = 0;
            EcuSession.step = 0;
            btConnected = !autoMode;
            debugEnabled = false;
            if (autoMode) {
                bluetoothPending = false;
                gaugeRpm.setSpeedUnit(speedUnit, false);
                sensorView.setSpeedUnit(speedUnit, false);
                liveStarted = true;
                EcuSession.setMode(SessionMode.MODE_NULL);
                CommandScheduler.setState(8);
                ledBar.setActive(true);
                if (logEnabled2 && !dataReady)
                    startLogSession();
            } else {
                autoConnectDevice();
                allowSend = false;
            }
        }
    }

    private void startSession() {
        // Without bluetoothPermission no storage folder is prepared and logging is forced off
        // below.
        if (bluetoothPermission)
            initStorageFolder();
        pendingSave = true;
        stopRequested = false;
        updateState(true, false, 8);
        hasFreeSpace();
        sensorView.setSpeedUnit(speedUnit, true);
        if (!bluetoothPermission)
            logEnabled2 = false;
        if (mode == 3)
            sensorView.reset();
        updateMenu();
        statusBar.setLogging(logEnabled2, false);
        statusBar.setTPMSMode(tpmsMode);
        statusBar.setup(mode, tpmsMode, protocol == 1, displayFlag, bluetoothPermission, false);
        // The areas are scaled from screenWidth and screenHeight, so those must be set before this
        // call.
        initTouchAreas();
        // new Handler() binds to the Looper of the calling thread, so this must run on a thread
        // that has one.
        loopHandler = new Handler();
        commandHandler = new Handler();
        handler = new Handler();
        handler2 = new Handler();
        handler3 = new Handler();
        handler4 = new Handler();
        handler5 = new Handler();
        handlerB = new Handler();
        if (gpsEnabled)
            setGps(gpsEnabled, false);
        else
            boostGauge.setValue(0.0f, false);
        if (swipeMode == 0)
            Toast.makeText(this, getText(R.string.swipe_screen).toString(), Toast.LENGTH_LONG).show();
        // Startup work starts only after every handler exists.
        new Thread(new StartupRunnable(this)).start();
    }

    private void saveMap(final int mapSaveType2) {
        mapSaveType = mapSaveType2;
        // Both letter cases are listed so either extension matches.
        String[] filters = new String[] {".hex", ".HEX" };
        fileExtensions = filters;
        showDialog(null, null, null, R.string.save_map, 11, 3, mapSaveType2);
    }

    private void checkExportFile(File pathName2, String fileName) {
        // An empty or null name becomes "no_name.hex".
        if (fileName == null || fileName.equals(""))
            fileName = "no_name";
        exportFile = new File(pathName2 + File.separator + fileName + ".hex");
        if (exportFile.exists()) {
            // Overwrite is allowed only for save type 1, which then becomes 32. The dialog is
            // always passed 32.
            boolean overwrite = mapSaveType != 1 ? false : true;
            fileExists = overwrite;
            if (overwrite)
                mapSaveType = 32;
            showDialog(null, null, null, R.string.file_exist, 15, 3, 32);
        } else
            saveDumpFile();
    }

}

package com.ixtario;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Locale;

@SuppressLint({"DefaultLocale", "HandlerLeak"})
public class MainActivity extends Activity implements Animation.AnimationListener {

    static boolean debug;
    static boolean tpmsMode;
    private static int channelCode;
    private static String[] sensorNames;
    private static int statusCode;
    private static long lastEventTime;
    private static long lastLogTime;
    private static long elapsedMillis;
    private static long lastUpdateTime;
    private static boolean pendingStart;
    private static boolean pendingStop;
    static boolean sessionOpen;
    static boolean dragPosted;
    private static boolean dashboardFlag;
    static boolean absActive;
    static int dialogMode;
    private static String ecuVariant;
    public static int[] columnIndexMap;
    static boolean gpsEnabled;
    static ByteSearch connectionManager;
    static CsvExporter bikeImage;
    public static float[] tableValues;
    static float[] baseTableValues;
    public static int ecuFamilyA;
    public static int ecuFamilyB;
    public static int sdkVersion;
    public static int displayMode;
    public static boolean active2;
    public static int fileMode;
    public static int protocol;
    public static boolean dataReady2;
    public static boolean writeHeader;
    public static boolean sendFlagA;
    public static boolean logDirty;
    static boolean[] flags;
    public static String lastLogLine;
    static String[] mapFilesB;
    static String[] deviceNames;
    public static FileOutputStream logStream;
    public static FileOutputStream appendStream;
    public static FileOutputStream rawStream;
    public static OutputStreamWriter logWriter;
    public static OutputStreamWriter appendWriter;
    public static OutputStreamWriter rawWriter;
    private static String lastError;
    private static String lastSavedPath;
    private static String mapName2;
    static String lastCommand;
    static int[] altCommandCodes2;
    private static float[] mapValues;
    private static boolean hasExtras;
    static boolean bluetoothPermission = false;
    private static boolean initialized = false;
    static boolean autoConnect = false;
    private static boolean active = false;
    public static boolean autoMode = false;
    public static boolean dataReady = false;
    public static int ecuId = -1;
    public static int baseValue = 0;
    public static int cycleCount = 0;
    public static int infoSourceIndex = 0;
    public static int mode = 0;
    public static int frameLength = 120;
    public static int deviceState = 0;
    public static float calibrationFactor = 108.0F;
    private static int bufferOffset = 12292;
    public static boolean displayFlag = false;
    public static boolean autoSync = true;
    public static boolean logEnabled2 = false;
    private static boolean boostActive = false;
    private static boolean logEnabled = false;
    private static boolean exiting = false;
    public static String[][] commandTable;
    protected static final String logPath;
    protected static final String datalogPath;
    protected static final String rawLogPath;
    public static int[] channelTypes;
    boolean dirty;
    private boolean waiting;
    Toast toast;
    private long lastSampleTime;
    private long lastRequestTime;
    private MenuItem mainMenuItem;
    private MenuItem optionMenuItem;
    private float[] cachedPlot;
    int animState;
    int mapSize;
    private MenuItem extraMenuItem;
    AlertDialog dialog;
    AlertDialog confirmDialog;
    Dialog infoDialog;
    Animation animation;
    GaugeMeter gaugeMeter;
    GaugeRpm gaugeRpm;
    StatusBar statusBar;
    String commandText;
    EditText fileNameEdit;
    byte[] backupData;
    ListView fileList;
    private File currentFolder;
    private File currentLogFolder;
    File currentDir;
    File logDir;
    Handler pollHandler;
    Handler loopHandler;
    private boolean firstRun = true;
    private boolean busy2 = false;
    boolean statusFlagH = false;
    private ViewGroup dialogParent = null;
    long lastUpdate = 0L;
    String[] fileHistory;
    String[] logHistory;
    String[] fileNames;
    Runnable refreshTask;
    private Runnable sendTask;

    // Reads three nibble-packed bytes located by a marker inside the fixed window 919552 to 921599
    // of the packet; returns all zeros when no usable marker is found.
    private byte[] extractPayload(byte[] packet) {

        byte[] output = new byte[3];
        int i = 919552;
        while (true) {
            if (i >= 921600) {
                i = 0;
                break;
            }
            // Stops at the first of two 4-byte markers: the first moves the start 6 bytes back,
            // the second 2 bytes forward from the marker. If neither appears in the 2048-byte
            // window, i becomes 0.
            if (readLittleEndian(packet, i, 4) == 5063493L) {
                i -= 6; break;
            } else if (readLittleEndian(packet, i, 4) == 858796080L) {
                i += 2; break;
            }
            i++;
        }
        // A first marker within the window's first 7 bytes moves i to 919552 or below and is
        // treated as not found.
        if (i > 919552) {
            // each output byte is built from the low nibbles of two input bytes
            for (int j = 0; j < output.length; j++) {
                // Example: input bytes 0x34 and 0x39 give 0x49; high nibbles are discarded, and
                // six input bytes fill the three output bytes.
                output[j] = (byte) ((((packet[i++] & 0xf) << 4) | (packet[i++] & 0xf)));
            }
            return output;
        }
        return output;
    }

    // Returns the value at offset 10 of each consecutive block of sub-type s1 with bit 0 set, from
    // the first such block at or after start; null when none starts before s2, an empty array when
    // that first block has bit 0 clear. start must be at least 2, since the sub-type word sits 2
    // bytes before each block.
    private int[] findBlocks(byte[] packet, int s1, int s2, int start, int step) {
        // blocks are 16 bytes apart; the word before each block holds its sub-type
        int currentBlock = 0;
        int ii = 0;
        int END = s2;

        // skip ahead to the first block of sub-type s1
        while (readLittleEndian(packet, start + ii * 16 - 2, 2) != s1
                && start + ii * 16 < END) {
            ii++;
        }
        int startPosition = (start + ii * 16);
        if (startPosition >= END) {
            return null;
        }

        // count consecutive blocks of this sub-type with bit 0 set
        while ((readLittleEndian(packet, startPosition + currentBlock * 16 - 2, 2) == s1)
                && ((packet[startPosition + currentBlock * 16] & 0x1) == 0x1)
                && (startPosition + currentBlock * 16) < END) {
            currentBlock++;
        }

        // collect the 16-bit value at offset 10 of each block
        int[] output = new int[currentBlock];
        for (int i = 0; i < output.length; i++) {
            if ((packet[startPosition + i * 16] & 0x1) == 0x1) {
                output[i] = (int) readLittleEndian(packet, startPosition + i * 16 + 10, 2);
            }
        }
        return output;
    }

    private void openLogFile() {
        if (bluetoothPermission) {
            if (logStream == null) {
                try {
                    // Appends once a session has been active; the CSV header is written only for a
                    // fresh file.
                    logStream = new FileOutputStream(logPath, active);
                    logWriter = new OutputStreamWriter(logStream);
                    if (!active)  {
                        writeCsvHeader(logWriter);
                    }
                } catch (FileNotFoundException e) {
                    if (debug) Log.e("MainActivity", Log.getStackTraceString(e));
                }
            }
            // Set even when opening failed, so a later call appends and writes no header.
            active = true;
        }
    }

    private void startLogSession() {
        if (bluetoothPermission) {
            if (appendWriter != null) {
                // A running session is copied out and closed first, so each session ends in its
                // own file.
                stopLog();
            }
            String logName = new SimpleDateFormat(
                    "yyyyMMdd_HHmmss", Locale.US).format(System.currentTimeMillis());
            lastError = datalogPath + logName + ".csv";
            lastEventTime = System.currentTimeMillis();
            lastLogTime = lastEventTime;
            writeHeader = true;
            logDirty = false;
            ecuFamilyA = 0;
            ecuFamilyB = 0;
            lastLogLine = "";
            // stopLog copies the raw log only while this is set.
            sendFlagA = true;
        }
    }

    private void rotateLog() {
        try {
            // The raw writer is flushed and closed before the copy so every buffered raw line is
            // on disk when rawLogPath is read back.
            if (rawWriter != null) {
                rawWriter.flush();
                rawWriter.close();
                rawWriter = null;
            }
            if (rawStream != null) {
                rawStream.close();
            }
        } catch (IOException e) {
            if (debug) Log.e("MainActivity", Log.getStackTraceString(e));
        }

        FileInputStream log = null;

        if (logDir != null) {
            try {
                // Nothing is copied when logDir is null or a file cannot be opened.
                appendStream = new FileOutputStream(lastError, true);
                appendWriter = new OutputStreamWriter(appendStream);
                log = new FileInputStream(rawLogPath);
            } catch (FileNotFoundException e) {
                if (debug) Log.e("MainActivity", Log.getStackTraceString(e));
            }
        }

        if (log != null) {
            BufferedReader logReader = new BufferedReader(new InputStreamReader(log));
            try {
                String dataLine = null;
                // The header goes in only on a session's first copy; startLogSession sets
                // writeHeader again.
                if (writeHeader) {
                    writeCsvHeader(appendWriter);
                    writeHeader = false;
                }
                while ((dataLine = logReader.readLine()) != null) {
                    appendWriter.append(dataLine + "\n");
                }
                if (logReader != null) logReader.close();
                if (log != null) log.close();
                if (appendWriter != null) {
                    appendWriter.flush();
                    appendWriter.close();
                }
                if (appendStream != null) appendStream.close();
            } catch (IOException e) {
                if (debug) Log.e("MainActivity", Log.getStackTraceString(e));
            }
        }

        lastLogTime = System.currentTimeMillis();

    }

    private void stopLog() {
        if (sendFlagA) {
            rotateLog();
        }
        // Cleared here so startLogSession sees no open session next time.
        appendWriter = null;
        sendFlagA = false;
        statusBar.setLogging(logEnabled2, false);
    }

    private void updateLogging() {
        // The non-short-circuit | makes hasFreeSpace() run on every call, so its toast and the
        // switch-off of logEnabled2 happen even when autoMode, gpsEnabled or dataReady already
        // decide the result. Logging is started or stopped only when autoMode or gpsEnabled is
        // set, dataReady is clear and there is free space.
        if (!(!(autoMode | gpsEnabled) | dataReady | !hasFreeSpace())) {
            if (logEnabled2) {
                startLogSession();
            } else {
                stopLog();
            }
        }
    }

    private boolean hasFreeSpace() {
        long freeSpace = 0;
        boolean boolFreeSpace = false;
        boolean permError = false;
        try {
            StatFs sf = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
            if (sf != null) {
                if (sdkVersion < 21) {
                    // Below API 21 the getters return int; casting before multiplying avoids
                    // overflow, e.g. 1,000,000 blocks of 4096 bytes is 4,096,000,000, above
                    // Integer.MAX_VALUE.
                    freeSpace = (long)sf.getAvailableBlocks() * sf.getBlockSize();
                } else {
                    freeSpace = sf.getAvailableBlocksLong() * sf.getBlockSizeLong();
                }
                // Whole MiB by integer division, so more than 2 means at least 3 MiB; 2.9 MiB
                // counts as 2 and fails.
                freeSpace = freeSpace / 1024 / 1024;
                boolFreeSpace = freeSpace > 2;
            }
        } catch (Exception e) {
            showAlert(null, null, e.getMessage().toString(), 0, 2, 2, 0);
            permError = true;
        }
        // After an exception the alert has already reported it, so the toast is skipped; logging
        // is still switched off.
        if (!boolFreeSpace && logEnabled2) {
            if (!permError) {
                toast = Toast.makeText(this, getText(R.string.no_space).toString(),
                        Toast.LENGTH_LONG);
                toast.show();
            }
            logEnabled2 = false;
            statusBar.setLogging(false, false);
        }
        return boolFreeSpace;
    }

    // currentDir falls back to the storage root when IxtaRio cannot be made, and logDir keeps its
    // previous value when Logs cannot be made. mkdir creates one level only, so IxtaRio must exist
    // before Logs. Returns false if either step failed.
    private boolean ensureLogDirs() {
        boolean success = true;
        currentDir = new File(Environment.getExternalStorageDirectory(), "");
        File dir = new File(Environment.getExternalStorageDirectory(), "IxtaRio");
        if (!dir.exists()) {
            success = dir.mkdir();
        }
        if (success) {
            currentDir = dir;
            lastCommand = Environment.getExternalStorageDirectory() + File.separator +
                    "IxtaRio" + File.separator + "Logs";
            dir = new File(lastCommand);
            if (!dir.exists()) {
                success = dir.mkdir();
            }
            if (success) {
                logDir = dir;
            }
        }
        currentFolder = currentDir;
        currentLogFolder = logDir;
        return success;
    }


    private void beginSample() {
        try {
            // Four extra slots: slot 0 gets cycleCount * 10 + TableData.baseIndex, slot 1 the
            // table type.
            cachedPlot = new float[CsvExporter.columnCount * CsvExporter.rowCount + 4];
            // A positive infoSourceIndex overrides baseValue; endSample makes the same choice to
            // restore, and needs cachedPlot filled here first.
            int plotIdx = channelTypes[columnIndexMap[infoSourceIndex > 0 ?
                    infoSourceIndex : baseValue]];
            cachedPlot[0] = cycleCount * 10 + TableData.baseIndex;
            cachedPlot[1] = plotIdx;
            ByteSearch.storeValues(cachedPlot, plotIdx);
            busy2 = true;
        } catch (Exception e) {
            showAlert(null, null, e.getMessage().toString(), 0, 2, 2, 0);
        }
    }

    private void endSample() {
        int plotIdx = channelTypes[columnIndexMap[infoSourceIndex > 0 ?
                infoSourceIndex : baseValue]];
        ByteSearch.loadValues(cachedPlot, plotIdx);
        configureChannel(infoSourceIndex > 0 ? infoSourceIndex : baseValue);
    }

    private void showFileChooser() {
        int layoutId, listId;
        // Any nonzero dialogMode forces mode 8.
        int mode = dialogMode == 0 ? fileMode : 8;
        // Bit 3 selects the save layout with a name field; mode 10 prefills it with
        // CsvExporter.exportName, other save modes with mapName2.
        layoutId = ((mode & 8) == 8) ? R.layout.list_save : R.layout.list_file;
        listId = ((mode & 8) == 8) ? R.id.list_fs : R.id.list_fd;
        if (mode == 0) {
            showTitle(getText(R.string.select_map).toString(), false);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater ld = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View v = ld.inflate(layoutId, dialogParent, false);
        builder.setView(v);
        builder.setCancelable(true);

        this.fileList = (ListView) v.findViewById(listId);
        fileList.setOnItemClickListener(new FileClickListener(this));

        if ((mode & 8) == 8) {
            builder.setPositiveButton(getText(R.string.menu_save).toString(),
                    new SaveClickListener(this));
            fileNameEdit = (EditText) v.findViewById(R.id.edit_fd);
            fileNameEdit.setText(mode == 10 ? CsvExporter.exportName : mapName2);
        }
        builder.setNegativeButton(getText(R.string.cancel).toString(),
                new CancelClickListener(this));

        dialog = builder.create();
        fillFileList(currentDir);
        dialog.show();

    }

    private void showLogDialog() {
        showTitle(getText(R.string.select_log).toString(), false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater ld = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View v = ld.inflate(R.layout.list_file, dialogParent);
        builder.setView(v);
        builder.setCancelable(true);

        this.fileList = (ListView) v.findViewById(R.id.list_fd);
        fileList.setOnItemClickListener(new LogClickListener(this));

        builder.setNegativeButton(getText(R.string.cancel).toString(),
                new LogCancelListener(this));

        dialog = builder.create();
        fillFileList(logDir);
        dialog.show();

    }

    private void loadMapTable() {
        dirty = false;
        animState = 0;
        mapSize = commandTable[0].length;
        altCommandCodes2 = new int[mapSize * 2];
        mapValues = new float[mapSize];
        int rpmLimit = 0;
        gaugeRpm.setMode(dataReady2 ? 1 : 0, false);
        // The limit starts at 10 thousand rpm, so maps below that keep a 10K scale; the gauge
        // range is rpmLimit * 10.
        rpmLimit = 10;
        boolean warTime = false;
        try {
            for (int i = 0; i < mapSize; i++) {
                // Each entry is "command;index;value", e.g. "000;5;8500" gives index 5, command 0
                // and value 8500; a command of "000" marks an rpm value.
                String valStr = commandTable[0][i];
                int index = valStr.indexOf(";");
                String	command = valStr.substring(0, index);
                boolean sendflag = command.equals("000");
                valStr = valStr.substring(index + 1, valStr.length());
                // Codes are interleaved per entry: the even slot holds the index and the odd slot
                // the command id, read back in pairs by updateGaugeValue.
                altCommandCodes2[i * 2] = Integer.parseInt(valStr.substring(0,
                        valStr.indexOf(";")));
                altCommandCodes2[i * 2 + 1] = Integer.parseInt(command);
                float value = Float.parseFloat(valStr.substring(
                        valStr.indexOf(";") + 1, valStr.length()));
                mapValues[i] = value;
                // contains is a substring test, so any command with "07" in it counts.
                if (!warTime && command.contains("07")) {
                    warTime = true;
                }
                // define RPM range as minimum 10K max next value
                // rounded up to even number
                if (sendflag) {
                    value = value / 1000;
                    if (value >= rpmLimit) {
                        // Rounds up to the next even thousand above the value: 11.5 gives
                        // (int)(13.5 / 2) * 2 = 12, and an exact 12.0 gives 14, so the top entry
                        // never sits on the limit.
                        rpmLimit = (int)((value + 2) / 2) * 2;
                    }
                }
            }
        } catch (Exception e) {
            if (debug) Log.e("MainActivity", Log.getStackTraceString(e));
        }

        int devMode = ("5678A".contains(ecuVariant)) ?
                (warTime ? 0x3 : 0x2) : warTime ?
                (autoMode ? 0x1 : 0x1) : autoMode ? 0x0 : 0x0;
        if (ecuVariant != "") {
            EcuProfile.setEcuName(ecuVariant);
        }
        setDisplayMode(devMode);
        gaugeRpm.setRange(rpmLimit * 10, rpmLimit * 10);
        refreshDisplay();
        statusBar.setValue(0.0F, 0);
    }

    private void advanceIndex() {
        // Wraps at mapSize so updateGaugeValue stays inside altCommandCodes2 and mapValues.
        if (animState >= mapSize) animState = 0;
        loopHandler.post(sendTask);
    }

    private void refreshDisplay() {
        statusBar.setProgress(dirty, mapSize, animState);
        updateMenu();
        if (!dirty) {
            setRunState(false, false, 1);
        }
    }

    private void updateGaugeValue() {
        int index = altCommandCodes2[animState * 2];
        int commandId = altCommandCodes2[animState * 2 + 1];
        float dValue = mapValues[animState];
        int current = (int) dValue;
        switch (commandId) {
            case 0x0:
                gaugeRpm.setValue(dValue, 0);
                break;
            case 0x01:
                gaugeMeter.setValue(dValue, 0);
                break;
            case 0x2:
            case 0x16:
                // Shown only in display mode 0; the 0x07 group only in display mode 1.
                if (displayMode == 0) gaugeMeter.setIntValue(current, 1);
                break;
            case 0x03:
                gaugeMeter.setIntValue(current, 2);
                break;
            case 0x04:
                gaugeRpm.setIntValue(Math.round(dValue), true, false);
                break;
            case 0x05: // gear
                // Capped at 6 and truncated, e.g. 7.0 shows 6.
                float gear = dValue > 6 ? 6 : dValue;
                gaugeMeter.setGearValue((int)gear);
                break;
            case 0x07:
            case 0x47:
            case 0x48:
            case 0x49:
            case 0x4a:
                if (displayMode == 1) {
                    gaugeMeter.setValue(dValue, 1);
                }
                break;
            case 0x10:
            case 0x11:
                gaugeRpm.setFlags(dValue > 0, commandId == 0x11);
                break;
            case 0x12:
                gaugeRpm.setFlag(dValue > 0 ? true : false);
                break;
            default: break;
        }
        statusBar.setIndex(index, animState);
    }

    private void refreshStatus() {
        if (dataReady) {
            // dataReady is consumed once; the refresh task is removed only when dragPosted is set.
            dataReady = false;
            dirty = false;
            setRunState(false, false, 2);
            if (dragPosted) {
                pollHandler.removeCallbacks(refreshTask);
            }
        }
        statusBar.setStatus(mode, (tpmsMode | statusFlagH), protocol == 1, displayFlag,
                bluetoothPermission, false);
        gaugeRpm.setMode(deviceState, (mode & 1) == 1 ? true : false);
    }

    private void deriveMapName() {
        MainActivity.mapName2 = new File(lastSavedPath).getName();
        String fileName = MainActivity.mapName2.toLowerCase();
        // Case-insensitive: "Street.BIN" becomes "StreetMap", "TuneMap.bin" stays "TuneMap",
        // "Street.hex" becomes "Street". lastSavedPath must be non-null.
        if (fileName.endsWith(".hex") | fileName.endsWith(".bin")) {
            MainActivity.mapName2 = MainActivity.mapName2.substring(0,
                    MainActivity.mapName2.length() - 4);
        }
        String baseName = MainActivity.mapName2.toLowerCase();
        if (fileName.endsWith(".bin") && !baseName.endsWith("map")) {
            MainActivity.mapName2 += "Map";
        }
    }

    private void updateBikeIcon() {
        // A negative ecuId means no ECU: the image and cached map data are cleared and autoSync is
        // set.
        if (ecuId < 0) {
            ByteSearch.image = null;
        }
        autoSync = ecuId < 0;
        if (autoSync) {
            hasExtras = false;
            commandText = null;
            mapFilesB = null;
            deviceNames = null;
            baseTableValues = null;
            lastSavedPath = null;
            backupData = null;
            connectionManager.reset();
        }
        updateMenu();
        // Masks keep only high bits, so each test covers a block of ids, e.g. 4200 & 0xfe00 is
        // 4096, so ducati covers 4096 to 4607. The chain takes the first match; -1 matches none
        // and gets the last icon.
        boolean apriliaRange = (ecuId >= 8) & (ecuId <= 12);
        boolean benelliRange = (ecuId & 0xfffe) == 14;
        boolean husky = (ecuId & 0xfffc) == 180;
        boolean ccm = (ecuId & 0xfffc) == 184;
        boolean bmw = (ecuId & 0xfffc) == 188;
        boolean ktm = ((ecuId & 0xff50) == 80) | ((ecuId & 0xfff0) == 1024);
        boolean ducati = (ecuId & 0xfe00) == 4096;
        boolean guzzi = (ecuId & 0xff00) == 4608;
        boolean morini = (ecuId & 0xff00) == 5120;
        boolean gilera = (ecuId & 0xff00) == 6144;
        boolean aprilia1a = (ecuId & 0xff00) == 6656;
        boolean aprilia21 = (ecuId & 0xff00) == 8448;
        boolean aprilia20 = (ecuId & 0xff00) == 8192;
        boolean benelli08 = (ecuId & 0xff00) == 2048;
        boolean aprilia0c = (ecuId & 0xff00) == 3072;
        int icon = ducati ? R.drawable.mducati :
            guzzi ? R.drawable.guzzi :
            morini ? R.drawable.mmorini :
            gilera ? R.drawable.mgilera :
            (apriliaRange | aprilia1a | aprilia21 | aprilia20 | aprilia0c) ? R.drawable.aprilia :
            (benelliRange | benelli08) ? R.drawable.mbenelli :
            ktm ? R.drawable.ktm :
            husky ? R.drawable.mhusky :
            ccm ? R.drawable.mccm :
            bmw ? R.drawable.bmw :
            R.drawable.mtriumph;

        bikeImage.bitmap = BitmapFactory.decodeResource(getResources(), icon);

        if (!autoMode && !tpmsMode && !active2) {
            gaugeRpm.setRange(frameLength, calibrationFactor);
        }
    }

    private void updateFuelFlags() {
        // only for ids matching the 0xff50 == 80 pattern, or id 1026
        if ((((ecuId & 0xff50) != 80 ? 1 : 0) & (ecuId != 1026 ? 1 : 0)) == 0) {
            // The low byte of descriptors[0] picks a 4096-word page, e.g. 3 gives offset 12288;
            // descriptors[38] holds the word within it (low 16 bits) and the bit number (bits 16
            // to 19).
            int offset = (ByteSearch.descriptors[0] & 0xff) << 12;
            int index = (ByteSearch.descriptors[38] & 0xf0000) >> 16;
            int index2 = ByteSearch.descriptors[38];
            int flagBit = (ByteSearch.words[offset + (ByteSearch.descriptors[38] & 0xffff)] >> index) & 1;
            // resolve entries still marked -2 from that bit
            for (int i = 3; i < 13; i++) {
                // Only entries 3 to 12 still at -2 change: 1 when the bit is set and
                // descriptors[38] is positive, else -1.
                if (TableData.states[i] == -2) {
                    TableData.states[i] = flagBit == 1 && index2 > 0 ? 1 : -1;
                }
            }
        }
    }

    private void refreshTuneState() {
        dismissDialogs();
        boolean existData = false;
        if (!autoSync) {
            // Scaling runs only with an ECU present and before hasPendingWork is checked.
            applyScaling();
        }
        existData = hasPendingWork();
        if (existData) {
            setDialogMode(22);
        } else if (ecuId >= 80 && ecuId < 0x1000) {
            showInfoMap();
        } else {
            showWarning(3, 26);
        }
    }

    private void applyScaling() {
        // tableValues is cleared after one write, so scaling runs once per new table;
        // baseTableValues must be set whenever tableValues is.
        if (tableValues == null) {
            return;
        }
        float[] scaled = new float[baseTableValues.length];
        System.arraycopy(baseTableValues, 0, scaled, 0, scaled.length);
        int chosen = columnIndexMap[(infoSourceIndex > 0 ? infoSourceIndex : baseValue)];
        // scale factor (in percent) depends on the table type
        float f2;
        switch (channelTypes[chosen]) {
            case 19:
            case 20:
            case 21:
            case 22:
                f2 = (ecuId & 0xff80) == 8448 ? 200 : 1000;
                break;
            case 23:
                f2 = 10000.0F;
                break;
            case 24:
            case 25:
                f2 = 255.0F;
                break;
            case 31:
                f2 = 256.0F;
                break;
            case 32:
                boostActive = true;
                f2 = 100.0F;
                break;
            case 36:
            case 37:
            case 38:
                boostActive = true;
                f2 = 1000.0F;
                break;
            case 49:
            case 50:
                f2 = 255.0F;
                break;
            case 83:
            case 84:
            case 85:
            case 86:
                f2 = 1000.0F;
                break;
            default:
                f2 = 100.0F;
                break;
        }
        for (int i = 0; i < scaled.length; i++) {
            // f2 is a percentage: type 23 turns 1.5 into 150, and types 19 to 22 on ids where
            // (ecuId & 0xff80) == 8448 double the value.
            scaled[i] = scaled[i] * f2 / 100.0F;
        }
        ByteSearch.writeScaled(scaled, channelTypes[chosen], ecuId);
        tableValues = null;
    }
}

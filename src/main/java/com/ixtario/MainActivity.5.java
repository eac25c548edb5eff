package com.ixtario;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.IOException;

/**
 * Main activity of the application
 */
@SuppressLint({ "DefaultLocale", "HandlerLeak" })
public class MainActivity extends Activity implements Animation.AnimationListener {

    static boolean debug;
    static int pendingLength;
    static int pendingOffset;
    private static int swipeMode;
    static int requestIdValue;
    public static Context appContext;
    public static boolean pendingStop;
    public static boolean adjustMode;
    public static boolean badDevice;
    static SensorView sensorView;
    static EcuProtocol commandScheduler;
    static EcuSession dataFrame;
    static ByteSearch connectionManager;
    static ConnectionManager boostGauge;
    static StatusMonitor statusMonitor;
    static LedBar ledBar;
    public static int qshiftLevel;
    public static int qshiftValue;
    public static Typeface typeface;
    public static int adjustStep;
    public static int testMask;
    public static int logSelection;
    public static int pendingTestA;
    public static int pendingTestB;
    public static boolean bleedRunning;
    public static boolean loggingEnabled;
    public static boolean recordingEnabled;
    public static boolean simulationMode;
    public static boolean expertMode;
    public static String vinNumber;
    public static String mapName;
    public static String bannerText;
    public static int[] rateTableE;
    public static int pidIndexA;
    public static int pidIndexB;
    public static int pidIndexC;
    public static int pidIndexD;
    public static int pidIndexE;
    private static TextView paddingView;
    private static boolean notListed;
    static int retryDelay;
    static int coolantTemp;
    static int intakeTemp;
    static int throttlePos;
    static int boostPressure;
    static int fuelLevel;
    public static boolean awaitingBusInit = false;
    public static boolean btConnected = false;
    static boolean bondRequested = false;
    public static boolean allowSend = false;
    public static boolean secureAccess = false;
    public static boolean tpmsEnabled = false;
    public static boolean autoMode = false;
    public static boolean checksumEnabled = false;
    static int alertResult = 0;
    public static int infoSourceIndex = 0;
    public static int mode = 0;
    public static int deviceState = 0;
    public static boolean testPaused = false;
    public static boolean selectionPending = false;

    public static boolean showHints = true;

    // Colon-separated model codes. showServiceDialog matches vinNumber against this string as a
    // substring.
    private static String validCodes = ":10V:11V:16D:17V";
    private static int[] timeoutTable;              // service interval table (km and miles)
    private static int timeoutLevel;                // entries skipped for unlisted models

    boolean busy;
    private int commandStep;                                    // current step of command sequence
    int animState;
    int mapSize;

    private MenuItem menuCalibrateItem;
    private MenuItem adjItem, importItem, importPcItem, copyItem, infoMenuItem, errorItem, editItem;

    // dialog instances
    AlertDialog activeDialog;
    GaugeRpm gaugeRpm;
    Controller controller;

    protected TextView labelView1;
    protected TextView labelView2;
    protected TextView labelView3, labelView4, labelView5;
    protected SeekBar seekBar;
    String currentCommand2;
    String[] altCommandNames2;
    String commandText;
    String description;
    String ecuInfo;
    Handler cleanupHandler;
    Handler handlerB;
    private String[] commandNames;
    private String[] altCommandNames;

    public boolean autoRefresh = false;
    public BluetoothLink bluetoothService = null;
    boolean flagB = false;
    private ViewGroup dialogParent = null;
    Activity hostActivity = this;
    int requestCount = 0;           // current command index
    int listIndex = 0;              // clicked item by the user
    String appVersion;
    String [] longBandNames, shortBandNames;

    private Runnable bleedTick, cleanupTask;

    /**
     * Dialog for tests.
     */
    final void showTestDialog() {
        cancelCurrentDialog();
        // logSelection is 0 for the test dialog and 1 for the adjust dialog.
        logSelection = 0;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getText(R.string.test).toString());
        builder.setIcon(R.drawable.test);

        // build list of test commands
        builder.setSingleChoiceItems(altCommandNames, listIndex, new TestChoiceListener(this));
        builder.setCancelable(true);
        builder.setNegativeButton(getText(R.string.close).toString(), new CloseListener(this));
        // The settings button is offered only when testMask is positive.
        if (MainActivity.testMask > 0) {
            builder.setNeutralButton(getText(R.string.settings).toString(), new SettingsListener(this));
        }
        builder.setPositiveButton(getText(R.string.run).toString(), new RunListener(this));

        // show dialog
        activeDialog = builder.create();
        activeDialog.show();
    }

    /**
     * Dialog for adjustment.
     */
    final void showAdjustDialog() {

        cancelCurrentDialog();
        logSelection = 1;
        adjustStep = 4;
        pendingTestA = 0;
        pendingTestB = 0;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getText(R.string.settings).toString());
        builder.setIcon(R.drawable.adjust);
        builder.setCancelable(true);

        // specific interface for Sagem units
        if (EcuSession.isSagem) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.adj_sagem,
                    dialogParent);
            builder.setView(layout);

            // command for TPS reset
            currentCommand2 = getText(R.string.reset_tps).toString();
            builder.setPositiveButton(currentCommand2, new ResetTpsListener(this));

            // calculate range of CO slider
            int ajLimit;
            int aj2Limit;
            aj2Limit = (pidIndexC);
            // Builds a window 200 units wide around pidIndexC, aligned to hundreds and pushed away
            // from zero. Java division truncates toward zero, so the extra -1 or +1 moves the edge
            // past the value: -150 gives -200..0, 150 gives 0..200 and 0 gives -100..100. The
            // lower edge stops at -1000 and the upper edge is capped just below 1000.
            if (aj2Limit < 0) {
                aj2Limit = ((aj2Limit - 20) / 100) - 1;
                aj2Limit = Math.max(aj2Limit, -10);
                aj2Limit *= 100;
                ajLimit = aj2Limit + 200;
            } else {
                ajLimit = (aj2Limit + 20) / 100 + 1;
                ajLimit = (int) (Math.min(ajLimit, 9.99f) * 100);
                aj2Limit = ajLimit - 200;
            }

            // set initial values for sliders
            labelView1 = (TextView) layout.findViewById(R.id.co_value);
            labelView1.setTag("0");
            coolantTemp = pidIndexC;
            // Raw value is in tenths, so 150 shows as 15.0. The decimal separator follows the
            // device locale.
            labelView1.setText(String.format("%.1f", (float) pidIndexC / 10));
            SeekBar seek1 = (SeekBar) layout.findViewById(R.id.seek_co);
            // One slider step is 7.8125 raw units, so the 200-unit window gives a maximum of 25
            // (200 / 7.8125 = 25.6, truncated). Progress is the distance from the lower edge in
            // the same steps.
            seek1.setMax((int) ((ajLimit - aj2Limit) / 7.8125f));
            seek1.setProgress((int) ((coolantTemp - aj2Limit) / 7.8125f));
            // Each Sagem slider is enabled by its own bit of pidIndexB: bit 0 for CO, bit 1 for
            // IACV and bit 2 for LTFT.
            seek1.setEnabled((pidIndexB & 1) == 1);
            seek1.setOnSeekBarChangeListener(new CoSeekListener(this, 7.8125f, aj2Limit, labelView1));

            labelView3 = (TextView) layout.findViewById(R.id.iacv_value);
            labelView3.setTag("0");
            throttlePos = pidIndexD;
            labelView3.setText(Integer.toString(throttlePos));
            SeekBar seek3 = (SeekBar) layout.findViewById(R.id.seek_iacv);
            seek3.setMax(255);
            seek3.setProgress(throttlePos);
            seek3.setEnabled((pidIndexB & 2) == 2);
            seek3.setOnSeekBarChangeListener(new IacvSeekListener(this, labelView3));

            // calculate range of LTFT slider
            aj2Limit = (pidIndexE);
            if (aj2Limit < 0) {
                aj2Limit = ((aj2Limit - 20) / 100) - 1;
                aj2Limit = Math.max(aj2Limit, -10);
                aj2Limit *= 100;
                ajLimit = aj2Limit + 200;
            } else {
                ajLimit = (aj2Limit + 20) / 100 + 1;
                ajLimit = (int) (Math.min(ajLimit, 9.99f) * 100);
                aj2Limit = ajLimit - 200;
            }
            labelView4 = (TextView) layout.findViewById(R.id.ltft_value);
            labelView4.setTag("0");
            boostPressure = pidIndexE;
            labelView4.setText(String.format("%.1f", (float) pidIndexE / 10));
            SeekBar seek4 = (SeekBar) layout.findViewById(R.id.seek_ltft);
            // Same 200-unit window as the CO slider, but here one slider step is one raw unit, so
            // the maximum is 200.
            seek4.setMax(ajLimit - aj2Limit);
            seek4.setProgress(boostPressure - aj2Limit);
            seek4.setEnabled((pidIndexB & 4) == 4);
            seek4.setOnSeekBarChangeListener(new LtftSeekListener(this, aj2Limit, labelView4));
        } else if (EcuSession.isWalbro) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.adj_walbro,
                    dialogParent);
            builder.setView(layout);

            // command for TPS reset
            currentCommand2 = getText(R.string.reset_tps).toString();
            builder.setPositiveButton(currentCommand2, new ResetWalbroListener(this));

            // calculate range of CO slider
            int aj2Limit;
            int ajLimit;
            aj2Limit = (pidIndexC);
            // Window is 64 units wide and kept within 0..255. Here ajLimit is the lower edge and
            // aj2Limit the upper one, the reverse of the Sagem branch. 40 gives 8..72, 10 gives
            // 0..64 and 240 gives 191..255.
            if (aj2Limit < 100) {
                ajLimit = Math.max(aj2Limit - 32, 0);
                aj2Limit = ajLimit + 64;
            } else {
                aj2Limit += 32;
                aj2Limit = (int) (Math.min(aj2Limit, 255));
                ajLimit = aj2Limit - 64;
            }

            // set initial values for sliders
            labelView1 = (TextView) layout.findViewById(R.id.wco_value);
            labelView1.setTag("0");
            coolantTemp = pidIndexC;
            // Raw value is in 1/128 units, so 192 shows as 1.500.
            labelView1.setText(String.format("%.3f", (float) pidIndexC / 128));
            SeekBar seek1 = (SeekBar) layout.findViewById(R.id.seek_wco);
            seek1.setMax(aj2Limit - ajLimit);
            seek1.setProgress(coolantTemp - ajLimit);
            seek1.setOnSeekBarChangeListener(new WcoSeekListener(this, ajLimit, labelView1, 128));

            // calculate range of WCGI slider
            aj2Limit = (pidIndexA);
            if (aj2Limit < 100) {
                ajLimit = Math.max(aj2Limit - 32, 0);
                aj2Limit = ajLimit + 64;
            } else {
                aj2Limit += 32;
                aj2Limit = (int) (Math.min(aj2Limit, 255));
                ajLimit = aj2Limit - 64;
            }
            labelView2 = (TextView) layout.findViewById(R.id.wcgi_value);
            labelView2.setTag("0");
            intakeTemp = pidIndexA;
            labelView2.setText(String.format("%.3f", (float) pidIndexA / 128));
            SeekBar seek2 = (SeekBar) layout.findViewById(R.id.seek_wcgi);
            seek2.setMax(aj2Limit - ajLimit);
            seek2.setProgress(intakeTemp - ajLimit);
            seek2.setOnSeekBarChangeListener(new WcgiSeekListener(this, ajLimit, labelView2, 128));
        } else {

            // build list of adjust commands
            builder.setSingleChoiceItems(commandNames, requestCount, new AdjustChoiceListener(this));
            builder.setPositiveButton(getText(R.string.run).toString(), new RunAdjustListener(this));
        }
        builder.setNegativeButton(getText(R.string.close).toString(), new CloseAdjustListener(this));

        // show dialog
        activeDialog = builder.create();
        activeDialog.show();
    }

    /**
     * Dialog for CO trim.
     */
    private void showCoTrimDialog() {

        cancelCurrentDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getText(R.string.co_trim).toString());
        builder.setIcon(R.drawable.adjust);
        builder.setCancelable(true);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.adj_trimmer, dialogParent);
        builder.setView(layout);

        // set initial value
        labelView5 = (TextView) layout.findViewById(R.id.trimco_value);
        seekBar = (SeekBar) layout.findViewById(R.id.seek_trimco);
        labelView5.setTag("0");
        retryDelay = pidIndexC;
        coolantTemp = pidIndexC;
        refreshTrimDisplay();
        seekBar.setOnSeekBarChangeListener(new TrimCoSeekListener(this));
        builder.setPositiveButton(R.string.ok, new OkListener(MainActivity.this));
        builder.setNegativeButton(getText(R.string.cancel).toString(), new CancelDialogListener(this));

        // show dialog
        activeDialog = builder.create();
        activeDialog.show();
    }

    /**
     * Asks for the TPS reset.
     */
    final void resetTpsAlert() {
        showAlert(getText(R.string.reset_tps).toString(), null, null,
                R.string.resetting_tps, 9, 3, 6);
    }

    /**
     * Dialog for unit selector.
     */
    private void showUnitDialog() {
        String[] unitNames = {getText(R.string.km).toString(), getText(R.string.miles).toString()};

        notListed = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getText(R.string.menu_select).toString());
        // Not cancelable, so the user must press OK or Cancel. km is preselected.
        builder.setCancelable(false);
        builder.setSingleChoiceItems(unitNames, 0, new UnitChoiceListener(this));
        builder.setPositiveButton(getText(R.string.ok).toString(), new UnitOkListener(this));
        builder.setNegativeButton(getText(R.string.cancel).toString(), new UnitCancelListener(this));
        activeDialog = builder.create();
        activeDialog.show();
    }

    /**
     * Dialog for service interval selection.
     */
    final void showServiceDialog() {

        boolean forceUse = MainActivity.checksumEnabled;

        EcuSession.serviceSelection = 0;
        alertResult = 0;
        // timeoutTable holds the km list followed by the miles list, both of the same length, so
        // its length must be even. fuelLevel 0 reads the first half and 1 the second, matching the
        // title suffix.
        int base = fuelLevel * timeoutTable.length / 2;
        // Substring match against the colon-separated code list. vinNumber must not be null here,
        // because String.indexOf throws on null.
        notListed = validCodes.indexOf(vinNumber) < 0;

        // on unlisted models the first entries are skipped
        int origin = notListed ? timeoutLevel : 0;
        // The last entry of each half is offered only when checksumEnabled is set. Example: 20
        // entries per half, unlisted model, timeoutLevel 3, flag clear gives 20 - 3 - 1 = 16
        // items.
        final int length = (timeoutTable.length / 2) - origin - (forceUse ? 0 : 1);
        String[] labels = new String[length];
        String[] values = new String[length];

        // generate list of labels to be shown in the dialog
        final String stateText = (fuelLevel == 0) ? "33" : "34";
        for (int g = 0; g < length; g++) {
            labels[g] = "  " + String.format("%d", timeoutTable[g + base + origin]);
            // The value is the unit prefix plus the entry divided by 100 as uppercase hex, at
            // least two digits: 6000 km gives "33" + "3C" = "333C". An entry of 25600 or more
            // gives three hex digits.
            values[g] = stateText + String.format("%02x",
                    timeoutTable[g + base + origin] / 100).toUpperCase();
        }

        // create dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getText(R.string.service).toString() + ((fuelLevel == 0) ? " (km)" : " (miles)"));

        // Not cancelable, so the choice ends only through OK or Cancel. The first listed interval
        // is preselected.
        builder.setCancelable(false);
        builder.setSingleChoiceItems(labels, 0, new ServiceChoiceListener(this));
        builder.setPositiveButton(getText(R.string.ok).toString(), new ServiceOkListener(this, values));
        builder.setNegativeButton(getText(R.string.cancel).toString(), new ServiceCancelListener(this));

        // show dialog
        activeDialog = builder.create();
        activeDialog.show();
    }

    /**
     * Dialog for ABS bleeding.
     */
    private void showAbsDialog() {

        String ff = "";
        LayoutInflater inflater;
        View layout;

        cancelCurrentDialog();
        paddingView = null;

        // reset control variables
        bleedRunning = false;
        testPaused = false;
        selectionPending = false;
        pendingLength = 0;
        ff = appContext.getText(R.string.wait_abs).toString();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layout = inflater.inflate(R.layout.testdialog, dialogParent);
        builder.setView(layout);
        builder.setTitle(currentCommand2);
        builder.setIcon(R.drawable.abs);
        builder.setMessage("\n" + ff);
        builder.setCancelable(false);
        // paddingView now points at this dialog's message view, set in the shared typeface.
        paddingView = (TextView) layout.findViewById(R.id.test_msg);
        paddingView.setTypeface(typeface);

        // start the ABS task after one second
        cleanupHandler.postDelayed(bleedTick, 1000);
        builder.setNegativeButton(getText(R.string.cancel).toString(), new AbsCancelListener(this));

        // show dialog
        activeDialog = builder.create();
        activeDialog.show();
    }

    /**
     * Dialog for TPMS functions.
     */
    private void showTpmsDialog() {

        String ff = "";
        LayoutInflater inflater;
        View layout;

        paddingView = null;
        testPaused = false;
        selectionPending = false;
        pendingOffset = 0;
        ff = appContext.getText(R.string.wait_tpms).toString();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layout = inflater.inflate(R.layout.testdialog, dialogParent);
        builder.setView(layout);
        builder.setTitle(currentCommand2);
        builder.setIcon(R.drawable.tire);
        builder.setMessage("\n" + ff);
        builder.setCancelable(false);
        paddingView = (TextView) layout.findViewById(R.id.test_msg);
        paddingView.setTypeface(typeface);

        // start the TPMS task after half a second
        handlerB.postDelayed(cleanupTask, 500);
        builder.setNegativeButton(getText(R.string.cancel).toString(), new TpmsCancelListener(this));

        // show dialog
        activeDialog = builder.create();
        activeDialog.show();
    }

    /**
     * Dialog shown while bleeding the ABS.
     */
    final void showBleedDialog() {

        String ff = "";
        LayoutInflater inflater;
        View layout;

        // stop the pending ABS task and hide the current dialog
        cleanupHandler.removeCallbacks(bleedTick);
        cancelCurrentDialog();
        ff = appContext.getText(R.string.bleeding).toString();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layout = inflater.inflate(R.layout.testdialog, dialogParent);
        builder.setView(layout);
        builder.setTitle(currentCommand2);
        builder.setIcon(R.drawable.abs);
        builder.setMessage("\n" + ff);
        builder.setCancelable(false);
        builder.setNegativeButton(getText(R.string.finish).toString(), new BleedFinishListener(this));
        builder.setPositiveButton(getText(R.string.again).toString(), new BleedAgainListener(this));

        // show dialog
        activeDialog = builder.create();
        activeDialog.show();
    }

    /**
     * Closes the test dialog.
     */
    final void dismissTestDialog() {
        // testFinished is set even when no dialog is open.
        if (activeDialog != null) {
            activeDialog.dismiss();
        }

        // notify test is over
        EcuSession.testFinished = true;
    }

    /**
     * Stops the running test and resets the displays.
     */
    private void stopTest() {
        try {
            if (bluetoothService != null) {
                if (false) {
                    throw (IOException) null;
                }
                bluetoothService.stop();
            }
        } catch (IOException e) {
            // A failure to stop the link is logged only in debug mode. The cleanup below runs
            // either way.
            if (debug) {
                Log.e("MainActivity", Log.getStackTraceString(e));
            }
        }

        // cleanup current activity environment
        ledBar.setActive(false);
        allowSend = false;
        gaugeRpm.reset(deviceState, mode == 1);
        sensorView.reset(deviceState, true);
        autoMode = false;
        bondRequested = false;
        updateMenu();
    }

    /**
     * Quick shifter dialog.
     */
    private void showQuickShifterDialog() {
        rateTableE = new int[3];
        String[] strings = getResources().getStringArray(R.array.btn_alert);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.quickshifter, (ViewGroup) findViewById(R.id.quick_shifter));

        builder.setTitle(getText(R.string.qshift_times).toString());
        builder.setView(layout);

        // RPM thresholds
        String rpmi = Integer.toString((qshiftLevel >> 24 & 0xff) * 100);
        String rpm2 = Integer.toString((qshiftLevel >> 16 & 0xff) * 100);

        // layout elements
        TextView lowText   = (TextView) layout.findViewById(R.id.lowshift_text );
        TextView midText   = (TextView) layout.findViewById(R.id.midshift_text );
        TextView highText  = (TextView) layout.findViewById(R.id.hightshift_text );

        TextView lowValue  = (TextView) layout.findViewById(R.id.lowshift_value);
        TextView midValue  = (TextView) layout.findViewById(R.id.midshift_value );
        TextView highValue = (TextView) layout.findViewById(R.id.hightshift_value);

        SeekBar lowSeek    = (SeekBar)  layout.findViewById(R.id.lowshift_seek  );
        SeekBar midSeek    = (SeekBar)  layout.findViewById(R.id.midshift_seek  );
        SeekBar highSeek   = (SeekBar)  layout.findViewById(R.id.hightshift_seek);

        // extract shift times (5 bits each)
        qshiftValue = qshiftLevel & 0xffff;
        rateTableE[0] = qshiftValue & 31;
        rateTableE[1] = (qshiftValue >> 5) & 31;
        rateTableE[2] = (qshiftValue >> 10) & 31;
        lowSeek.setProgress(rateTableE[0] - 3);
        midSeek.setProgress(rateTableE[1] - 3);
        highSeek.setProgress(rateTableE[2] - 3);

        // set labels and slider listeners
        lowText.setText (getText(R.string.rpmdw).toString() + " " + rpmi);
        midText.setText (getText(R.string.rpmup).toString() + " " + rpmi);
        highText.setText(getText(R.string.rpmup).toString() + " " + rpm2);
        lowValue.setText(Integer.toString(rateTableE[0] * 10));
        midValue.setText(Integer.toString(rateTableE[1] * 10));
        highValue.setText(Integer.toString(rateTableE[2] * 10));
        lowSeek.setOnSeekBarChangeListener(new LowShiftSeekListener(this, lowValue));
        midSeek.setOnSeekBarChangeListener(new MidShiftSeekListener(this, midValue));
        highSeek.setOnSeekBarChangeListener(new HighShiftSeekListener(this, highValue));

        // button configuration
        builder.setPositiveButton(strings[1], new QuickShiftOkListener(MainActivity.this));
        builder.setNegativeButton(strings[0], new QuickShiftCancelListener(MainActivity.this));

        // show dialog
        builder.create();
        builder.show();
    }

    /**
     * Removes leading and trailing spaces in display text.
     */
    private void trimBanner() {

        // Only the space character is removed. Tabs and other whitespace stay.
        StringBuilder sb = new StringBuilder(bannerText);
        boolean ff = sb.length() == 0;

        // remove leading whitespace
        while (!ff) {
            ff = sb.length() == 0;
            if (!ff) {
                if (sb.charAt(0) == ' ') {
                    sb.delete(0, 1);
                } else {
                    ff = true;
                }
            }
        }

        // remove trailing whitespace
        if (sb.length() > 0) {
            ff = sb.charAt(sb.length() - 1) == ' ';
            while (ff) {
                sb.delete(sb.length() - 1, sb.length());
                ff = sb.charAt(sb.length() - 1) == ' ';
            }
        }
        bannerText = sb.toString();
    }

    /**
     * Centers text in display banner.
     */
    private void centerBanner() {
        StringBuilder sb = new StringBuilder(bannerText);
        // Pads to the 15-character banner width, with any odd space going to the right: "ABCD"
        // gets 5 spaces before and 6 after. Text longer than 15 gets no padding and is not
        // shortened.
        int ff = (15 - sb.length()) / 2;

        // center text by adding whitespace
        if (ff > 0) {
            for (int g = 0; g < ff; g++) {
                sb.insert(0, " ");
            }
        }
        ff = 15 - sb.length();
        if (ff > 0) {
            for (int g = 0; g < ff; g++) {
                sb.append(" ");
            }
        }

        ByteSearch.encodeText(sb);
        bannerText = sb.toString();
    }

    /**
     * Dialog for display banner settings.
     */
    private void showBannerDialog() {

        String[] strings;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Strips surrounding spaces, such as the padding added by centerBanner, so the editor
        // starts from the bare text.
        trimBanner();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.edit_banner, (ViewGroup) findViewById(R.id.edbanner));
        EditText edit = (EditText) layout.findViewById(R.id.ed_banner );

        // define input filters for the text
        edit.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(15)});
        edit.setText(bannerText);
        strings = getResources().getStringArray(R.array.btn_alert);
        builder.setTitle(getText(R.string.dash_text).toString());
        builder.setView(layout);
        builder.setNegativeButton(strings[0], new BannerCancelListener(this));
        builder.setPositiveButton(strings[1], new BannerOkListener(this, edit));

        // show dialog
        builder.create();
        builder.show();
    }

    /**
     * Dialog to edit the info text.
     */
    private void showInfoDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.edit_info, (ViewGroup) findViewById(R.id.edInfo));
        EditText edit = (EditText) layout.findViewById(R.id.ed_info);
        String string   = "";
        String string2;

        // When infoSourceIndex is above 0 the editor shows description under the ecuInfo title.
        // Otherwise it shows commandText under mapName. CRLF line ends become LF for editing, and
        // a null text shows as empty.
        edit.setText(((infoSourceIndex > 0) ? description : commandText) != null
                ? string = (infoSourceIndex > 0) ? description.replaceAll("\r\n", "\n")
                : commandText.replaceAll("\r\n", "\n") : string);
        string  = "\r\n";
        String[] strings = getResources().getStringArray(R.array.btn_alert);
        string2 = (infoSourceIndex > 0) ? ecuInfo : mapName;
        // A null name leaves a line break as the title.
        builder.setTitle((string2 == null) ? string : string2);
        builder.setView(layout);
        builder.setNegativeButton(strings[0], new InfoCancelListener(this));
        builder.setPositiveButton(strings[1], new InfoOkListener(this, edit));
        builder.setIcon(R.drawable.info);

        // show dialog
        builder.create();
        builder.show();
    }
}

package com.ixtario;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;
import android.view.MenuItem;
import android.widget.EditText;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import android.app.PendingIntent;
import android.graphics.RectF;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.widget.ProgressBar;
import android.content.BroadcastReceiver;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.widget.SeekBar;
import android.widget.RelativeLayout;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import java.io.BufferedInputStream;
import java.io.InputStream;
import android.Manifest;
import java.util.Set;
import android.content.DialogInterface;
import android.widget.Button;
import android.content.res.Resources;
import android.graphics.Color;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.app.KeyguardManager;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.net.Uri;
import android.view.MotionEvent;

@SuppressLint({ "DefaultLocale", "HandlerLeak" })
public class MainActivity extends Activity implements Animation.AnimationListener {

	static boolean logErrors;
	private static String[] sensorNames;
	private static boolean longPressQueued;
	static boolean gpsEnabled;
	static String brand;
	public static Context appContext;
	static String ecuCodes;
	public static int[] columnIndexMap; // Translate holder to column index
	public static int[] bitMasks;
	public static int[] cellBitsFiltered;
	static boolean csvLogPending;
	public static Rect bounds;
	static SensorView sensorView;
	static LedBar ledBar;
	public static int currentGroup;
	public static boolean modeApplied;
	public static int screenHeight;
	public static int fileMode;
	public static int protocol;
	static boolean[] channelFlags;
	/**
	 * Channel numbers found in the last parsed data file, -1 for unused slots.
	 */
	public static int[] logChannelNumbers;
	static TextView warnMessageView;
	public static OutputStreamWriter logWriter;
	static String lastCommand;
	private static boolean logTimestamps;
	private static boolean logFileOpened = false;
	static boolean bondRequested = false;
	private static boolean connectedFlag = false;
	public static boolean bluetoothPending = false;
	public static boolean dataReady = false;
	public static boolean checksumEnabled = false;
	private static boolean actionBarVisible = true;
	// -1 means no ECU is identified; startConnection, prepareReadback and a failed
	// OptionTable.load all set it back to this.
	public static int ecuId = -1;
										// index
	public static int baseValue = 0; // Currently selected parameter index
	public static int mode = 0;
	// Set by applyDeviceMode to 140, 100 or 120 depending on the ECU id.
	public static int frameLength = 120;
	public static int deviceState = 0;
	public static float calibrationFactor = 108.0F;
	public static String[][] commandTable;
	public static int[] channelTypes;
	boolean dialogShowing;

	// Other requirements -----------------------------------------------------

	Toast toast;
	AlertDialog dialog;
	int columnOffset;
	GaugeRpm gaugeRpm;
	ListView fileList;
	String currentTitle;
	private File currentFolder;
	private File currentLogFolder;
	File currentDir;
	File logDir;
	Handler commandHandler;
	private String[] fileExtensions;
	FileListAdapter adapter;
	String deviceAddress;
	private String deviceName;
	private BluetoothAdapter bluetoothAdapter = null;
	public BluetoothService bluetoothService = null;
	boolean busy = false;
	private ViewGroup dialogParent = null;
	private int connectRetries = 2;
	int buildNumber = 1;
	String[] fileNames;
	private Runnable dismissRunnable;

	private void showWarning(int remaining, int totalAttempts) {
		// Button mode 3 is used when there are attempts left, otherwise 2; remaining selects the
		// message.
		showAlert(null, null, appContext.getResources().getStringArray(R.array.warn_message)[remaining],
				0, 20, totalAttempts > 0 ? 3 : 2, totalAttempts);
	}

	public static void logEntry(int item, String message) {
		String prefix = "";
		String prefixes[] = MainActivity.appContext.getResources().getStringArray(R.array.logs);
		// Index 0 is never looked up; only 1..length-1 select a prefix. A prefix and the message
		// are joined by a space only when both are non-empty.
		boolean doLog = 0 < item & item < prefixes.length;
		if (doLog)
			prefix = prefixes[item];
		doLog = 0 < prefix.length() & 0 < message.length();
		if (doLog)
			message = " "+message;
		writeLine(MainActivity.logWriter, prefix + message, null, 0, 0, false);
	}

	void applyMode(int modeValue, boolean reset) {
		int response = 100;
		int frameValue = 120;
		int groupValue;
		int pid;
		// Every request flag is cleared first, so after the switch only the chosen mode's flags
		// remain set. The default branch covers 18, 19, negatives and anything above 21.
		EcuSession.dumpRequest = false;
		EcuSession.readRequest = false;
		EcuSession.queryRequest = false;
		EcuSession.fullReadRequest = false;
		EcuSession.eraseRequest = false;
		EcuSession.checkRequest = false;
		EcuSession.verifyRequest = false;
		EcuSession.writeRequest = false;
		EcuSession.bleedRequest = false;
		EcuSession.flashRequest = false;
		EcuSession.resetRequest = false;
		EcuSession.lockRequest = false;
		EcuSession.testRequest = false;
		EcuSession.adaptRequest = false;
		EcuSession.clearRequest = false;
		EcuSession.learnRequest = false;
		EcuSession.calibRequest = false;
		EcuSession.pendingFlag = false;
		EcuSession.extendedMode = false;
		EcuSession.rawMode = false;
		switch (modeValue) {
		case 0:
			// Protocol 0 or 1 is kept; any higher protocol falls back to 0.
			if (protocol > 1) protocol = 0;
			EcuSession.g2MoveTo = 3;
			EcuSession.readRequest = true;
			response = 120;
			groupValue = 0;
			pid = 0;
			break;
		case 1:
			protocol = 0;
			EcuSession.readRequest = true;
			groupValue = 10;
			pid = 0;
			response = 120;
			break;
		case 2:
			protocol = 2;
			EcuSession.tableIndex = 0;
			EcuSession.queryRequest = true;
			pid = 2;
			groupValue = 20;
			response = 120;
			break;
		case 3:
			EcuSession.pendingFlag = true;
			pid = 3;
			groupValue = 50;
			response = 120;
			break;
		case 4:
			protocol = 0;
			EcuSession.dumpRequest = true;
			groupValue = 10;
			pid = 0;
			response = 120;
			break;
		case 5:
			protocol = 5;
			EcuSession.extendedMode = true;
			EcuSession.dumpRequest = true;
			pid = 8;
			groupValue = 40;
			frameValue = 100;
			break;
		case 6:
			protocol = 2;
			EcuSession.tableIndex = 1;
			EcuSession.fullReadRequest = true;
			pid = 6;
			groupValue = 20;
			frameValue = 100;
			break;
		case 7:
			protocol = 2;
			EcuSession.tableIndex = 1;
			EcuSession.checkRequest = true;
			pid = 6;
			groupValue = 20;
			frameValue = 100;
			break;
		case 8:
			protocol = 5;
			EcuSession.extendedMode = true;
			EcuSession.bleedRequest = true;
			pid = 8;
			groupValue = 40;
			response = 120;
			break;
		case 9:
		case 15:
			pid = 8;
			groupValue = 60;
			response = 140;
			frameValue = 140;
			protocol = 5;
			EcuSession.extendedMode = true;
			EcuSession.writeRequest = true;
			break;
		case 10:
			protocol = 2;
			EcuSession.tableIndex = 2;
			EcuSession.eraseRequest = true;
			pid = 10;
			groupValue = 20;
			frameValue = 100;
			break;
		case 11:
			protocol = 0;
			EcuSession.calibRequest = true;
			groupValue = 10;
			pid = 0;
			response = 120;
			break;
		case 12:
			protocol = 5;
			EcuSession.extendedMode = true;
			EcuSession.lockRequest = true;
			pid = 8;
			groupValue = 40;
			frameValue = 100;
			break;
		case 13:
			protocol = 5;
			EcuSession.extendedMode = true;
			EcuSession.flashRequest = true;
			pid = 8;
			groupValue = 40;
			frameValue = 100;
			break;
		case 14:
			protocol = 5;
			EcuSession.extendedMode = true;
			EcuSession.resetRequest = true;
			pid = 8;
			groupValue = 40;
			frameValue = 100;
			break;
		case 16:
			protocol = 5;
			EcuSession.extendedMode = true;
			EcuSession.verifyRequest = true;
			pid = 8;
			groupValue = 60;
			response = 120;
			break;
		case 17:
		case 21:
			protocol = 5;
			EcuSession.extendedMode = true;
			EcuSession.writeRequest = true;
			pid = 8;
			groupValue = 60;
			response = 120;
			break;
		case 20:
			protocol = 3;
			EcuSession.queryRequest = true;
			pid = 2;
			groupValue = 20;
			response = 120;
			break;
		default:
			protocol = 6;
			EcuSession.rawMode = true;
			EcuSession.tableIndex = 0;
			groupValue = 0;
			pid = 9;
			response = 120;
			break;
		}
		// Limits are rewritten only on reset, when frameLength is zero, or when this mode's
		// response differs from calibrationFactor. A mode that changes only frameValue keeps the
		// current frameLength.
		boolean changed = reset | (response != MainActivity.calibrationFactor);
		if ((frameLength == 0) | changed) {
			MainActivity.calibrationFactor = response;
			frameLength = frameValue;
			gaugeRpm.setMaxValue(frameLength, calibrationFactor);
		}
		FtdiModeControl.currentProtocol = pid;
		// Every branch sets pid to zero or more, so modeApplied always ends true here.
		modeApplied = pid != -1;
		Arrays.fill(EcuSession.buffer, (byte) 0);
		// On reset the group is stored directly and applyGroup is not called.
		if (reset)
			currentGroup = groupValue;
		else
			applyGroup(groupValue);
	}

	// createBond is called through reflection. Any failure is only logged, and the address and
	// bondRequested are set only after the call returns.
	private void bondDevice(BluetoothDevice device) {
		try {
			Method method = device.getClass().getMethod("createBond",
					new Class[] {});
			method.invoke(device, (Object[]) null);
			deviceAddress = device.getAddress();
			bondRequested = true;
		} catch (Exception e) {
			if (logErrors) Log.e("MainActivity", Log.getStackTraceString(e));
		}
	}

	private void connectFromIntent(Intent data) {
		int connectMode = 0;
		if (data != null) {
			// When data is present, its extras must be present too.
			currentTitle = data.getExtras().getString(
					DeviceListActivity.EXTRA_DEVICE_ADDRESS);
			connectMode = data.getExtras().getInt(
					DeviceListActivity.EXTRA_CONNECT_TYPE);
			// The picked adapter is the one retries, the bond receiver and LastBtDevice use.
			deviceAddress = currentTitle;
		} else {
			currentTitle = deviceAddress;
		}
		// With no address or no service, the LED goes off and the views are reset instead of
		// connecting.
		if ((currentTitle == null) | (bluetoothService == null)) {
			bluetoothPending = false;
			ledBar.setActive(false);
			if (mode == 1)
				gaugeRpm.setState(deviceState, true);
			else
				gaugeRpm.setState(deviceState, false);
			sensorView.setState(deviceState, true);
		} else {
			BluetoothDevice device = bluetoothAdapter
					.getRemoteDevice(currentTitle);
			// Mode 0 connects; any other value only requests bonding.
			if (connectMode == 0) {
				logEntry(5, "'"+currentTitle+"'");
				logEntry(3, "'"+device.getAddress()+"'");
				bluetoothService.connect(device);
				lastDevice = device;
				ledBar.setActive(true);
				gaugeRpm.setState(deviceState, false);
				sensorView.setState(deviceState, false);
				FtdiModeControl.setTimeout(8);
			} else {
				bondDevice(device);
			}
		}
	}

	void populateFileList(File pathname) {
		List<SortableEntry> directories = new ArrayList<SortableEntry>();
		List<SortableEntry> files = new ArrayList<SortableEntry>();
		try {
		File[] listFiles = pathname.listFiles();
		if (dialog != null)
			dialog.setTitle(pathname.getName());
		if (listFiles != null) {
			for (File child : listFiles) {
				// Names starting with a dot are skipped.
				if (child.getName().indexOf(".") != 0) {
					long lastModified = child.lastModified();
					Date date = new Date(lastModified);
					String dateFormat = DateFormat.getDateTimeInstance()
							.format(date);
					if (child.isDirectory()) {
						File[] subs = child.listFiles();
						int numItems = subs != null ? subs.length : 0;
						String sizeLabel = String.valueOf(numItems);
						if (numItems == 1)
							sizeLabel += " item";
						else
							sizeLabel += " items";
						directories.add(new SortableEntry(child.getName(),
								sizeLabel, dateFormat, child.getAbsolutePath(),
								"directory_icon"));
					} else {
						for (int i = 0; i < fileExtensions.length; i++) {
							if (child.getName().endsWith(fileExtensions[i])) {
								long byteSize = child.length();
								// Below 1024 bytes the size is shown in "o". Below 1 MiB it is
								// shown in whole "Ko", so 1536 gives "1 Ko". Larger sizes get one
								// decimal in "Mo", so 3145728 gives "3.0 Mo", with the decimal
								// separator taken from the default locale.
								String sizeLabel = byteSize < 1024L ? (Integer
										.toString((int) byteSize) + " o")
										: byteSize < 1048576L ? (Integer
												.toString((int) (byteSize / 1024L)) + " Ko")
												: (String.format("%.1f",
														byteSize / 1048576.0f) + " Mo");
								files.add(new SortableEntry(child.getName(),
										sizeLabel, dateFormat, child.getAbsolutePath(),
										"file_icon"));
								break;
							}
						}
					}
				}
			}
			Collections.sort(directories);
			// When the first extension contains "csv", files sort in reverse; directories always
			// sort ascending and come first.
			if ((0 < fileExtensions.length)
					&& fileExtensions[0].contains("csv"))
				Collections.sort(files, Collections.reverseOrder());
			else
				Collections.sort(files);
			directories.addAll(files);
			// Folders named sdcard or storage get no ".." entry.
			if (!pathname.getName().equalsIgnoreCase("sdcard")
					& !pathname.getName().equalsIgnoreCase("storage"))
				directories.add(0, new SortableEntry("..", "Parent Directory",
						"", pathname.getParent(), "directory_up"));
			adapter = new FileListAdapter(this, R.layout.file_view,
					directories);
			fileList.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		} else {
			// A null listing means the path could not be read as a folder, so the previous folders
			// are restored.
			currentDir = currentFolder;
			logDir = currentLogFolder;
		}
		} catch (Exception e) {
			if (logErrors) Log.e("MainActivity", Log.getStackTraceString(e));
		}
	}

	void openFile(File sourceFile, String name) {
		boolean isExported = false;
		String lowerName = name.toLowerCase(Locale.US);
		// ecuId of -1 leaves bits 0x3000 set, so bankFilter is nonzero. With checksums on and no
		// bank bits, the first bank mask shifted down by 12 is used instead.
		int bankFilter = (ecuId & 0x3000);
		if ((checksumEnabled & (bankFilter == 0)))
			bankFilter = ByteSearch.bankEnds[0] >> 12;
		if (fileMode == 10) {
			if (lowerName.endsWith(".txt"))
				name = name.substring(0, lowerName.length() - 4);
			MapTableView.export(sourceFile, name);
		} else {
			// Only a .bin file with a positive bank filter goes through checkSaveName; everything
			// else is loaded directly.
			isExported = lowerName.endsWith(".bin") & (bankFilter > 0);
			if (isExported)
				checkSaveName(name);
			else
				loadFileContents(sourceFile, name);
		}
	}

	private void writeHeader(OutputStreamWriter writer) {
		String mode = EcuSession.buildParams(false);
		String milesFlag,
		msg = getText(R.string.app_name).toString()+ " build " + Integer.toString(buildNumber)+"\r\n"; 
		if (deviceState == 1) milesFlag ="1:"; else milesFlag="0:";
		// msg already ends in CRLF and writeLine adds another, so a blank line follows the PARAM
		// line.
		writeLine(writer, msg+"PARAM="+mode+":"+milesFlag+"\r\n", null, 0, 0, false);
	}

	public static void writeLine(OutputStreamWriter writer, String body,
			byte[] values, int offset, int count, boolean includePrefix) {
		// timestamped lines are only written when logTimestamps is set
		if ((writer != null) && (!includePrefix | logTimestamps)) {
			// Millisecond clock modulo 10000 gives 0..9999. For example, 123456789 gives 6789.
			double timer = System.currentTimeMillis() % 10000;
			try {
				if (includePrefix)
					writer.append(Integer.toString((int)timer)+" ");
				writer.append(body);
				if (values != null) {
					for (int i = 0; i < count; i++) {
						// Each byte is masked to 0..255 and printed as two lowercase hex digits,
						// so -1 prints "ff". offset+count must stay within values.
						writer.append(String.format("%02x", 0xff&values[offset + i]));
						writer.append(" ");
					}
					writer.append("\r\n");
				} else {
					writer.append("\r\n");
				}
			} catch (IOException e) {
				if (logErrors) Log.e("MainActivity", Log.getStackTraceString(e));
			}
		}
	}

	private void showWarnDialog(String message, int buttons, int tag) {
		// For tag 36, the table view opens instead of a dialog when the bit (channel type - 42) is
		// set in columnOffset. Type 44, for example, tests mask 4.
		if ((tag == 36)
				&& ((1 << (MainActivity.channelTypes[MainActivity.columnIndexMap[MainActivity.baseValue]] - 42)) & columnOffset) > 0)
			openTableView();
		else {
			if (toast != null)
				toast.cancel();
			cancelCurrentDialog();
			String alertTitles[] = appContext.getResources().getStringArray(R.array.title_alert);
			// Bit 0 of buttons enables Cancel and bit 1 enables Again; 3 shows both.
			Boolean negativeEnabled = (buttons & 1) == 1;
			Boolean positiveEnabled = (buttons & 2) == 2;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.warndialog,dialogParent);
			builder.setView(layout);
			warnMessageView = layout.findViewById(R.id.warn_msg);
			warnMessageView.setText(message);
			warnMessageView.setTag("1");
			builder.setTitle(alertTitles[3]);
			builder.setIcon(R.drawable.exclamation);
			builder.setCancelable(false);
			if (positiveEnabled)
				builder.setPositiveButton(
						(CharSequence) getText(R.string.again).toString(),
						new AgainClickListener(this, tag));
			if (negativeEnabled)
				builder.setNegativeButton(
						(CharSequence) getText(R.string.cancel).toString(),
						new WarnCancelListener(this));
			builder.create().show();
			dialogShowing = true;
			// The dismiss task runs one second after the dialog is shown.
			commandHandler.postDelayed(dismissRunnable, 1000L);
		}
	}

	// size must not exceed ByteSearch.dataBuffer; the bank is selected before the copy so the
	// chosen bank is written.
	private void saveBinary(String fileName, int size, boolean useBanks, int bankIndex) {
		byte[] buffer = new byte[size];
		File file = new File(currentDir + File.separator + fileName);
		if (useBanks) ByteSearch.selectBank(bankIndex);
		System.arraycopy(ByteSearch.dataBuffer, 0, buffer, 0, size);
		
		OutputStream outputStream = null;
		try {
			outputStream = new BufferedOutputStream(new FileOutputStream(file));
			outputStream.write(buffer);
		} catch (IOException e) {
			showAlert(null, null, e.getMessage().toString(), 0, 2, 2, 0);
		} finally {
			// The stream is flushed and closed even after a write failure.
			if (outputStream != null)
				try {
					outputStream.flush();
					outputStream.close();
				} catch (IOException ignored) {
					if (logErrors) Log.e("MainActivity", Log.getStackTraceString(ignored));
				}
		}
	}

	void loadData(String sourceFile, String fileNameMask) {
		commandTable = parseDataFile(sourceFile);
		// A single-cell table means parsing failed ("Error") or the file held no data.
		if ((commandTable.length == 1) && (commandTable[0].length == 1)) {
			if (commandTable[0][0].equals("Error"))
				showAlert(null, null, null, R.string.file_error, 2, 1, 0);
			else {
				String alertTitles[] = appContext.getResources().getStringArray(R.array.title_alert);
				showAlert(alertTitles[3], null, null, R.string.no_data, 1,1, 0);
			}
		} else {
			// refreshStatus runs before connectedFlag is copied into dataReady. Without a
			// connection the log view opens; with one, the map table loads.
			if (!connectedFlag)
				refreshStatus();
			dataReady = connectedFlag;
			if (!dataReady) {
				EcuSession.setSource(brand);
				openLogActivity(lastCommand, sourceFile, fileNameMask);
			} else {
				loadMapTable();
			}
		}
	}

	private void openLogActivity(String vehicleType, String filePath, String description) {
		Intent intent = new Intent(this, LogActivity.class);
		intent.putExtra("DATA", commandTable);
		intent.putExtra("ORD", logChannelNumbers);
		intent.putExtra("DIR", vehicleType);
		intent.putExtra("PATH", filePath);
		intent.putExtra("ZOOM", connectRetries);
		intent.putExtra("DATE", description);
		// The result comes back under request code 8.
		startActivityForResult(intent, 8);
	}

	private void toggleActionBar(boolean animate) {
		// This only applies below 640 pixels high. A visible bar is always hidden, and it is shown
		// again only when animate is set.
		if (screenHeight < 640)
			if (actionBarVisible) {
				getActionBar().hide();
				actionBarVisible = false;
			} else if (animate) {
				getActionBar().show();
				actionBarVisible = true;
			}
	}

	void computeHighlight(boolean[] flags, int type) {
		int cellCount = 0;
		int mask = 0;
		int maxCells = sensorView.maxCells;
		int[] maskArray = new int[5];
		short[] index = sensorView.orderIndex;
		short[] source;
		if (type == 1)
			source = sensorView.groupOneIds;
		else if (type == 5)
			source = sensorView.groupFiveIds;
		else if (type == 4)
			source = sensorView.groupFourIds;
		else if (type == 6)
			source = sensorView.groupSixIds;
		else if (type == 3)
			source = sensorView.groupThreeIds;
		else
			source = sensorView.defaultIds;
		int offset = 0;
		int channel = 0;
		// 4095 marks an unused cell
		for (int section = 4; section >= 0; section--) {
			mask = 0;
			for (int bit = 0; (bit < 32) && ((bit + offset) < index.length); bit++) {
				// Type 5 takes each cell's channel from orderIndex. Other types advance a
				// running channel counter only over cells whose code appears in ecuCodes.
				if  (type == 5) {
					if (source[bit + offset] != (short)4095) {
						channel = index[bit + offset];
						if (flags[channel]) {
							cellCount++;
							mask |= 1 << bit;
						}
					}
					if (cellCount > maxCells) break;
				} else
					if (ecuCodes.contains(String.valueOf(sensorView.ecuTypes[bit + offset])) && (source[bit + offset] != (short)4095)) {
						if (flags[channel]) {
							cellCount++;
							mask |= 1 << bit;
						}
						channel++;
						if (cellCount > maxCells) break;
					}
			}
			maskArray[section] = mask;
			offset += 32;
			if (cellCount > maxCells) break;
		}
		// nothing selected: fall back to the first three cells
		int section;
		for (section = 0; section < 5 && maskArray[section] == 0; section++) {}
		if (section == 5)
			maskArray[4] = 7;
		EcuSession.reset();
		EcuSession.dirty = true;
		// The array itself is stored, not a copy.
		if (type == 5)
			cellBitsFiltered = maskArray;
		else
			bitMasks = maskArray;
		sensorView.setSensorSelection(sensorNames, maskArray, ecuCodes, currentGroup/10);
	}

	// True only when the installer package name starts with com.android.vending; a null installer
	// gives false.
	private static boolean isInstalledFromStore(Context context) {
		boolean flag = false;
		try {
			String installer = context.getPackageManager()
					.getInstallerPackageName(context.getPackageName());
			if (installer != null)
				flag = installer.startsWith("com.android.vending");
		} catch (Exception e) {
			if (logErrors) Log.e("MainActivity", Log.getStackTraceString(e));
		}
		return flag;
	}

	private boolean hasSystemFeature(String featureToCheck) {
		boolean flag = false;
		try {
			FeatureInfo[] featureInfo = getPackageManager()
					.getSystemAvailableFeatures();
			for (int i = 0; i < featureInfo.length; i++) {
				// This is a substring match, so part of a feature name is enough.
				if ((featureInfo[i].name != null)
						&& featureInfo[i].name.contains(featureToCheck))
					return true;
			}
		} catch (Exception e) {
			if (logErrors) Log.e("MainActivity", Log.getStackTraceString(e));
		}
		return flag;
	}

	private boolean isInRange(float[] values) {
		int idx = columnIndexMap[baseValue];
		float min = TableData.ranges[idx * 2];
		float max = TableData.ranges[idx * 2 + 1]*1.25f; // range + 25%
		// A negative minimum is widened by half and a positive one is lowered to 70%: -40 becomes
		// -60, and 10 becomes 7.
		float lowland = min < 0.0 ? min*1.5f : min*0.7f;
		float maxValue = 0, tempFloat = 0;
		for (int i = 0; i < values.length; i++) {
			tempFloat = values[i];
			if (tempFloat > maxValue) maxValue = tempFloat;
			if ((tempFloat < lowland) | (tempFloat > max)) break;
		}
		// The result depends on the largest value seen and on the last value examined. It is false
		// when the peak stays under half the widened maximum, or when the scan stopped on an
		// out-of-range value. With ranges 0..100, the limit is 125, and values peaking at 60 give
		// false. An empty array gives false whenever that limit is positive.
		return (maxValue < max*0.5f) | (tempFloat > max) | (tempFloat < lowland) ? false : true; 
	}


    static boolean debug;
    static boolean tpmsMode;
    private static int channelCode;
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
    static int dialogMode;
    private static String ecuVariant;
    static ByteSearch byteSearch;
    static MapTableView mapTableView;
    public static float[] tableValues;
    static float[] baseTableValues;
    public static int ecuFamilyA;
    public static int ecuFamilyB;
    public static int sdkVersion;
    public static int displayMode;
    public static boolean logInMiles;
    public static boolean writeHeader;
    public static boolean logSessionOpen;
    public static boolean logDirty;
    static boolean[] flags;
    public static String lastLogLine;
    static String[] mapFilesB;

	// Connection filter options
	static String[] deviceNames;
    public static FileOutputStream logStream;
    public static FileOutputStream appendStream;
    public static FileOutputStream rawStream;
    public static OutputStreamWriter appendWriter;
    public static OutputStreamWriter rawWriter;
    private static String csvLogPath;
    private static String lastSavedPath;
    private static String defaultSaveName;
    static int[] playbackCodes;
    private static float[] mapValues;
    private static boolean hasExtras;
    static boolean bluetoothPermission = false;
    static boolean initialized = false;
    static boolean autoConnect = false;
    public static boolean autoMode = false;
    public static int cycleCount = 0;
    public static int infoSourceIndex = 0;
	// Also the exact length dataBuffer must have before saveDumpFile writes text into it; the text
	// fields sit at fixed distances back from this value.
	private static int bufferOffset = 12292;
    public static boolean displayFlag = false;
    public static boolean autoSync = true;
    public static boolean csvLogEnabled = false;
    private static boolean boostActive = false;
    private static boolean logEnabled = false;
    private static boolean exiting = false;
    protected static final String logPath;
    protected static final String datalogPath;
    protected static final String rawLogPath;
    // All under IxtaRio/Logs: the trace of the link, the CSV data logs and the raw lines of the
    // running data log (copied into its CSV by rotateLog).
    static {
        String logs = Environment.getExternalStorageDirectory() + File.separator + "IxtaRio" + File.separator + "Logs" + File.separator;
        logPath = logs + "trace.txt";
        datalogPath = logs;
        rawLogPath = logs + "raw.txt";
    }
    boolean dirty;
    private boolean waiting;
    private long lastSampleTime;
    private long lastRequestTime;
    private float[] cachedPlot;
    int animState;
    int mapSize;
    AlertDialog confirmDialog;
    Dialog infoDialog;

	// Animation variables
	Animation animation;
    GaugeMeter gaugeMeter;
    StatusBar statusBar;
    String commandText;
    EditText fileNameEdit;
    byte[] backupData;
    Handler loopHandler;
    private boolean firstRun = true;
    private boolean pasteAvailable = false;
    boolean statusFlagH = false;
    long lastUpdate = 0L;
    String[] fileHistory;
    String[] logHistory;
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

    // Returns the value at offset 10 of each consecutive block of subType with bit 0 set, from
    // the first such block at or after start; null when none starts before end, an empty array when
    // that first block has bit 0 clear. start must be at least 2, since the sub-type word sits 2
    // bytes before each block.
    private int[] findBlocks(byte[] packet, int subType, int end, int start, int step) {
        // blocks are 16 bytes apart; the word before each block holds its sub-type
        int currentBlock = 0;
        int ii = 0;

        // skip ahead to the first block of subType
        while (readLittleEndian(packet, start + ii * 16 - 2, 2) != subType
                && start + ii * 16 < end) {
            ii++;
        }
        int startPosition = (start + ii * 16);
        if (startPosition >= end) {
            return null;
        }

        // count consecutive blocks of this sub-type with bit 0 set
        while ((readLittleEndian(packet, startPosition + currentBlock * 16 - 2, 2) == subType)
                && ((packet[startPosition + currentBlock * 16] & 0x1) == 0x1)
                && (startPosition + currentBlock * 16) < end) {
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
                    logStream = new FileOutputStream(logPath, logFileOpened);
                    logWriter = new OutputStreamWriter(logStream);
                    if (!logFileOpened)  {
                        writeHeader(logWriter);
                    }
                    logFileOpened = true;
                } catch (FileNotFoundException e) {
                    if (debug) Log.e("MainActivity", Log.getStackTraceString(e));
                }
            }
        }
    }

    void startLogSession() {
        if (bluetoothPermission) {
            if (appendWriter != null) {
                // A running session is copied out and closed first, so each session ends in its
                // own file.
                stopLog();
            }
            String logName = new SimpleDateFormat(
                    "yyyyMMdd_HHmmss", Locale.US).format(System.currentTimeMillis());
            csvLogPath = datalogPath + logName + ".csv";
            lastEventTime = System.currentTimeMillis();
            lastLogTime = lastEventTime;
            writeHeader = true;
            logDirty = false;
            ecuFamilyA = 0;
            ecuFamilyB = 0;
            lastLogLine = "";
            // stopLog copies the raw log only while this is set.
            logSessionOpen = true;
            // The samples (EcuFrameParser.logSample) and their raw lines are taken while logOn is
            // set; the first sample of the session sets the time base.
            logOn = true;
            EcuFrameParser.logStarted = false;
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
                appendStream = new FileOutputStream(csvLogPath, true);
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
                    writeHeader(appendWriter);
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
        if (logSessionOpen) {
            rotateLog();
        }
        // Cleared here so startLogSession sees no open session next time.
        appendWriter = null;
        logSessionOpen = false;
        logOn = false;
        statusBar.setLoopState(csvLogEnabled, false);
    }

    private void updateLogging() {
        // The non-short-circuit | makes hasFreeSpace() run on every call, so its toast and the
        // switch-off of csvLogEnabled happen even when autoMode, gpsEnabled or dataReady already
        // decide the result. Logging is started or stopped only when autoMode or gpsEnabled is
        // set, dataReady is clear and there is free space.
        if (!(!(autoMode | gpsEnabled) | dataReady | !hasFreeSpace())) {
            if (csvLogEnabled) {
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
        if (!boolFreeSpace && csvLogEnabled) {
            if (!permError) {
                toast = Toast.makeText(this, getText(R.string.no_space).toString(),
                        Toast.LENGTH_LONG);
                toast.show();
            }
            csvLogEnabled = false;
            statusBar.setLoopState(false, false);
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
            cachedPlot = new float[mapTableView.columnCount * mapTableView.rowCount + 4];
            // A positive infoSourceIndex overrides baseValue; endSample makes the same choice to
            // restore, and needs cachedPlot filled here first.
            int plotIdx = channelTypes[columnIndexMap[infoSourceIndex > 0 ?
                    infoSourceIndex : baseValue]];
            cachedPlot[0] = cycleCount * 10 + TableData.baseIndex;
            cachedPlot[1] = plotIdx;
            ByteSearch.storeValues(cachedPlot, plotIdx);
            pasteAvailable = true;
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
        // CsvExporter.exportName, other save modes with defaultSaveName.
        layoutId = ((mode & 8) == 8) ? R.layout.list_save : R.layout.list_file;
        listId = ((mode & 8) == 8) ? R.id.list_fs : R.id.list_fd;
        if (mode == 0) {
            showToast(getText(R.string.select_map).toString(), false);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater ld = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View v = ld.inflate(layoutId, dialogParent, false);
        builder.setView(v);
        builder.setCancelable(true);

        this.fileList = v.findViewById(listId);
        fileList.setOnItemClickListener(new FileClickListener(this));

        if ((mode & 8) == 8) {
            builder.setPositiveButton(getText(R.string.menu_save).toString(),
                    new SaveClickListener(this));
            fileNameEdit = v.findViewById(R.id.edit_fd);
            fileNameEdit.setText(mode == 10 ? MapTableView.exportName : defaultSaveName);
        }
        builder.setNegativeButton(getText(R.string.cancel).toString(),
                new CancelClickListener(this));

        dialog = builder.create();
        populateFileList(currentDir);
        dialog.show();

    }

    private void showLogDialog() {
        showToast(getText(R.string.select_log).toString(), false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater ld = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View v = ld.inflate(R.layout.list_file, dialogParent);
        builder.setView(v);
        builder.setCancelable(true);

        this.fileList = v.findViewById(R.id.list_fd);
        fileList.setOnItemClickListener(new LogClickListener(this));

        builder.setNegativeButton(getText(R.string.cancel).toString(),
                new NoOpDialogListener(this));

        dialog = builder.create();
        populateFileList(logDir);
        dialog.show();

    }

    private void loadMapTable() {
        // The ECU variant the log's PARAM line names (parseDataFile) picks the gauge layout.
        ecuVariant = logEcuVariant;
        dirty = false;
        animState = 0;
        mapSize = commandTable[0].length;
        playbackCodes = new int[mapSize * 2];
        mapValues = new float[mapSize];
        int rpmLimit = 0;
        gaugeRpm.setState(logInMiles ? 1 : 0, false);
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
                playbackCodes[i * 2] = Integer.parseInt(valStr.substring(0,
                        valStr.indexOf(";")));
                playbackCodes[i * 2 + 1] = Integer.parseInt(command);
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
            EcuSession.setEcuName(ecuVariant);
        }
        setDisplayMode(devMode);
        gaugeRpm.setMaxValue(rpmLimit * 10, rpmLimit * 10);
        refreshDisplay();
        statusBar.setTimeProgress(0.0F, 0);
    }

    private void advanceIndex() {
        // Wraps at mapSize so updateGaugeValue stays inside playbackCodes and mapValues.
        if (animState >= mapSize) animState = 0;
        loopHandler.post(sendTask);
    }

    private void refreshDisplay() {
        statusBar.setPlayback(dirty, mapSize, animState, 0);
        updateMenu();
        if (!dirty) {
            setRunState(false, false, 1);
        }
    }

    private void updateGaugeValue() {
        int index = playbackCodes[animState * 2];
        int commandId = playbackCodes[animState * 2 + 1];
        float dValue = mapValues[animState];
        int current = (int) dValue;
        switch (commandId) {
            case 0x0:
                gaugeRpm.setNeedleTarget(dValue, 0, true);
                break;
            case 0x01:
                gaugeMeter.setTargetValue(dValue, 0, true);
                break;
            case 0x2:
            case 0x16:
                // Shown only in display mode 0; the 0x07 group only in display mode 1.
                if (displayMode == 0) gaugeMeter.setTargetValue(current, 1, true);
                break;
            case 0x03:
                gaugeMeter.setTargetValue(current, 2, true);
                break;
            case 0x04:
                gaugeRpm.setSpeedDisplay(Math.round(dValue), true, false);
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
                    gaugeMeter.setTargetValue(dValue, 1, true);
                }
                break;
            case 0x10:
            case 0x11:
                gaugeRpm.setMilFlags(dValue > 0, commandId == 0x11);
                break;
            case 0x12:
                gaugeRpm.setFanOn(dValue > 0 ? true : false);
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
                holdHandler.removeCallbacks(refreshTask);
            }
        }
        statusBar.setStatusFlags(mode, (tpmsMode | statusFlagH), protocol == 1, displayFlag,
                bluetoothPermission, false);
        gaugeRpm.setState(deviceState, (mode & 1) == 1 ? true : false);
    }

    private void deriveMapName() {
        MainActivity.defaultSaveName = new File(lastSavedPath).getName();
        String fileName = MainActivity.defaultSaveName.toLowerCase();
        // Case-insensitive: "Street.BIN" becomes "StreetMap", "TuneMap.bin" stays "TuneMap",
        // "Street.hex" becomes "Street". lastSavedPath must be non-null.
        if (fileName.endsWith(".hex") | fileName.endsWith(".bin")) {
            MainActivity.defaultSaveName = MainActivity.defaultSaveName.substring(0,
                    MainActivity.defaultSaveName.length() - 4);
        }
        String baseName = MainActivity.defaultSaveName.toLowerCase();
        if (fileName.endsWith(".bin") && !baseName.endsWith("map")) {
            MainActivity.defaultSaveName += "Map";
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
            byteSearch.reset();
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

        mapTableView.mapBitmap = BitmapFactory.decodeResource(getResources(), icon);

        if (!autoMode && !tpmsMode && !modeApplied) {
            gaugeRpm.setMaxValue(frameLength, calibrationFactor);
        }
    }

    private void updateFuelFlags() {
        // only for ids matching the 0xff50 == 80 pattern, or id 1026
        if ((((ecuId & 0xff50) != 80 ? 1 : 0) & (ecuId != 1026 ? 1 : 0)) == 0) {
            // The low byte of descriptors[0] picks a 4096-word page, e.g. 3 gives offset 12288;
            // descriptors[38] holds the word within it (low 16 bits) and the bit number (bits 16
            // to 19).
            int offset = (ByteSearch.descriptors[0] & 0xff) << 12;
            int bitIndex = (ByteSearch.descriptors[38] & 0xf0000) >> 16;
            int flagDescriptor = ByteSearch.descriptors[38];
            int flagBit = (ByteSearch.words[offset + (ByteSearch.descriptors[38] & 0xffff)] >> bitIndex) & 1;
            // resolve entries still marked -2 from that bit
            for (int i = 3; i < 13; i++) {
                // Only entries 3 to 12 still at -2 change: 1 when the bit is set and
                // descriptors[38] is positive, else -1.
                if (TableData.available[i] == -2) {
                    TableData.available[i] = flagBit == 1 && flagDescriptor > 0 ? 1 : -1;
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
            setDialogMode(20);
        } else if (ecuId >= 80 && ecuId < 0x1000) {
            startConnection();
        } else {
            // OK reads the ECU (action 20)
            showWarning(3, 20);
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
        float percent;
        switch (channelTypes[chosen]) {
            case 19:
            case 20:
            case 21:
            case 22:
                percent = (ecuId & 0xff80) == 8448 ? 200 : 1000;
                break;
            case 23:
                percent = 10000.0F;
                break;
            case 24:
            case 25:
                percent = 255.0F;
                break;
            case 31:
                percent = 256.0F;
                break;
            case 32:
                boostActive = true;
                percent = 100.0F;
                break;
            case 36:
            case 37:
            case 38:
                boostActive = true;
                percent = 1000.0F;
                break;
            case 49:
            case 50:
                percent = 255.0F;
                break;
            case 83:
            case 84:
            case 85:
            case 86:
                percent = 1000.0F;
                break;
            default:
                percent = 100.0F;
                break;
        }
        for (int i = 0; i < scaled.length; i++) {
            // A percentage: type 23 turns 1.5 into 150, and types 19 to 22 on ids where
            // (ecuId & 0xff80) == 8448 double the value.
            scaled[i] = scaled[i] * percent / 100.0F;
        }
        ByteSearch.writeScaled(scaled, channelTypes[chosen], ecuId);
        tableValues = null;
    }


    static boolean debugLog;
    static boolean debugEnabled;
    private static boolean animationPending;
    static int mapSaveType;
    private static int swipeMode;
    static int agreementStep;
    private static String logEcuVariant;
    static int bikeIndex;
    public static boolean badDevice;
    static boolean liveStarted;
    public static com.ftdi.j2xx.D2xxManager ftdiManager;
    static int savedCellIndex;
    static boolean dumpMode;
    static FtdiModeControl ftdiControl;
    static EcuFrameParser frameParser;
    public static int currentState;
    public static int ftdiMode;
    public static int screenWidth;
    public static int ftdiState;
    public static boolean sendFlagC;
    public static boolean debugSend;
    private static boolean pendingSave = false;
    public static boolean secureAccess = false;
    static boolean forceExit = false;
    static boolean connected = true;
    public static boolean allowSend = false;
    public static boolean btConnected = false;
    public static boolean linkActive = false;
    public static boolean milesUnit = false;
    public static boolean tempUnit = false;
    static boolean showHints = true;
    public static int speedUnit = 0;
    private static boolean betaBuild = false;
    private boolean fileExists;
    private RectF rectTop;
    private RectF leftRect;
    private RectF rectLeft;
    private RectF rectRight;
    private RectF gridRect;
    private MenuItem compareItem;
    private MenuItem infoMapItem;
    private MenuItem parametersItem;
    private MenuItem graphicItem;
    boolean allowAllFlag;
    boolean dataSent;
    private int lastAction;
    int touchX;
    int touchY;
    private MenuItem exportItem;
	
	/**
	 * Progress bar
	 */
	ProgressBar progressBar;
	
	/**
	 * Progress in %
	 */
	TextView percentView;
    View diagnosticView;

	// Activity's layout view declaration
	TableView tableView;
    UsbDevice usbDevice;
    UsbManager usbManager;
    PendingIntent usbIntent;
    private MenuItem speedUnitItem;
    private MenuItem tempUnitItem;
    String lastMessage;
    private File exportFile;
    Handler handler;
    Handler waitHandler;
    public boolean stopRequested = false;
    boolean tpmsHeld = false;
    int requestCount = 0;           // current command index
    int listIndex = 0;              // clicked item by the user
    private int confirmCount = 2;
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
            obs = ByteSearch.latestVersion(ecu);
            String sig = ByteSearch.describe(ecu, sz, 1);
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
        showAlert(message, null, templates.toString(), 0, 4, level, 25);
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
        if (count <= 0 || !(ByteSearch.entries != null | !EcuSession.catalogRequired)) {
            showAlert(null, null, null, R.string.unknown_ecu, 2, 1, 0);
        } else
            showAlert(null, maps, null, 0, 10, 3, 9);
    }

    private void showSpeedSettings() {
        // GPS is switched off first so the checkbox never opens ticked when the tracker is
        // unavailable.
        if (gpsEnabled && !gpsTracker.gpsEnabled)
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
        builder.setNegativeButton(buttonLabels[0], new NoOpDialogListener(this));
        builder.create();
        builder.show();
    }

    private void showAgreement() {
        // Two digits from the build number: 7 gives "07" and 123 gives "23".
        String version = String.format("%02d", buildNumber % 100);
        // The beta suffix wins. Otherwise the demo suffix appears when displayFlag is off.
        String suffix = betaBuild ? " " + getText(R.string.beta).toString() : !displayFlag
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
        builder.setPositiveButton(getText(R.string.close).toString(), new NoOpDialogListener(this));
        builder.create();
        builder.show();
    }

    private void initFtdi() {
        // Cleared first so a thrown creation error leaves null, not a previous loader.
        ftdiManager = null;
        try {
            ftdiManager = com.ftdi.j2xx.D2xxManager.getInstance(this);
            // The message is logged only when the loader exists, the call with 1027 and 48960
            // returns false, and checksumEnabled is set.
            if (!(ftdiManager == null || ftdiManager.setVIDPID(1027, 48960) || !checksumEnabled))
                Log.i("ftd2xx-java", "setVIDPID Error");
        } catch (com.ftdi.j2xx.D2xxManager.D2xxException e) {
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
            FtdiModeControl.connectDevice(connected && !(ftdiMode <= 0));
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled())
                btConnected = !(FtdiModeControl.deviceCount >= 1) ? true : false;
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
        // found but FtdiModeControl.deviceCount is 0, and 1 means one was found and FtdiModeControl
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
            connectRequested = !usbPermitted;
            usbManager.requestPermission(usbDevice, usbIntent);
            // Both ids are printed as four hex digits, so vendor 1027 appears as "0403".
            final String usbInfo = String.format("%04x", usbVendorId)
                    + " & "
                    + String.format("%04x", usbProductId);
            ftdiState = (usbVendorId != 1027 || FtdiModeControl.deviceCount <= 0) ? 0 : 1;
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
        editRect = rectTop = new RectF(0, screenHeight * 0.2f, screenWidth * 1.08f, screenHeight * 0.95f);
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

    void connect() {
        refreshStatus();
        badDevice = false;
        FtdiModeControl.ecuResponded = false;
        secureAccess = false;
        bluetoothPending = !autoMode;
        if (autoMode) {
            finishMode(false);
            updateState(true, false, 0);
        } else if (!dataSent || allowAllFlag) {
            if (!(FtdiModeControl.deviceCount >= 1)) {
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

    void connectDevice() {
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
                csvLogEnabled = false;
                statusBar.setLoopState(false, false);
            }
            EcuSession.mode = EcuMode.MODE_NULL;
            if (FtdiModeControl.deviceCount > 0)
                linkActive = ftdiControl.openDevice();
            // A failed or skipped open leaves autoMode false, which leads to autoConnectDevice
            // below.
            autoMode = linkActive;
            // Counters restart for every connection attempt.
            FtdiModeControl.frameStart = 0;
            FtdiModeControl.rxCount = 0;
            FtdiModeControl.failCount = 0;
            EcuSession.step = 0;
            btConnected = !autoMode;
            debugEnabled = false;
            if (autoMode) {
                bluetoothPending = false;
                gaugeRpm.setState(speedUnit, false);
                sensorView.setSpeedUnit(speedUnit, false);
                liveStarted = true;
                EcuSession.setMode(EcuMode.MODE_NULL);
                FtdiModeControl.setTimeout(8);
                ledBar.setActive(true);
                if (csvLogEnabled && !dataReady)
                    startLogSession();
            } else {
                autoConnectDevice();
                allowSend = false;
            }
        }
    }

    void startSession() {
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
            csvLogEnabled = false;
        if (mode == 3)
            sensorView.reset();
        updateMenu();
        statusBar.setLoopState(csvLogEnabled, false);
        statusBar.setTPMSMode(tpmsMode);
        statusBar.setStatusFlags(mode, tpmsMode, protocol == 1, displayFlag, bluetoothPermission, false);
        // The areas are scaled from screenWidth and screenHeight, so those must be set before this
        // call.
        initTouchAreas();
        // new Handler() binds to the Looper of the calling thread, so this must run on a thread
        // that has one.
        loopHandler = new Handler();
        commandHandler = new Handler();
        handler = new Handler();
        waitHandler = new Handler();
        countdownHandler = new Handler();
        longPressHandler = new Handler();
        holdHandler = new Handler();
        gridHandler = new Handler();
        leftHandler = new Handler();
        countdownRunnable = new CountdownRunnable(this);
        // The fault-code rows that loadLabels fills and the error list shows.
        errorCodes = new ArrayList();
        pollTask = new CancelActivityTask(this);
        delayHandler = new Handler();
        // Half a second after the TPMS wait dialog opens, the TPMS request starts.
        tpmsStartTask = new Runnable() {
            public void run() {
                setState(14);
            }
        };
        dismissRunnable = new Runnable() {
            public void run() {
                dismissDialogs();
            }
        };
        // After 1 s of a hold in the bottom-left strip the switch the release makes is shown:
        // CSV logging on or off, or the TPMS dashboard on or off.
        refreshTask = new Runnable() {
            public void run() {
                if (csvLogHeld) {
                    csvLogPending = !csvLogEnabled;
                    statusBar.setLoopState(csvLogPending, false);
                } else if (tpmsHeld) {
                    tpmsPending = !tpmsMode;
                    statusBar.setTPMSMode(tpmsPending);
                }
            }
        };
        // After 1 s of a hold on the speed the other speed unit is shown; the release keeps it.
        leftRunnable = new Runnable() {
            public void run() {
                gaugeRpm.setState(1 - bikeIndex, false);
                sensorView.setState(1 - bikeIndex, false);
            }
        };
        // One playback step every 100 ms while the grid is toggled on; the last sample ends the run.
        sendTask = new Runnable() {
            public void run() {
                if (!gridToggled || animState >= mapSize)
                    return;
                updateGaugeValue();
                animState++;
                dirty = animState < mapSize;
                refreshDisplay();
                if (dirty)
                    loopHandler.postDelayed(this, 100);
            }
        };
        if (gpsEnabled)
            showLocCheckPrompt(gpsEnabled, false);
        else
            frameParser.onSpeedUpdate(0.0f, false);
        if (swipeMode == 0)
            Toast.makeText(this, getText(R.string.swipe_screen).toString(), Toast.LENGTH_LONG).show();
        // Startup work starts only after every handler exists.
        new Thread(new SplashDelayTask(this)).start();
    }

    private void saveMap(final int saveType) {
        mapSaveType = saveType;
        // Both letter cases are listed so either extension matches.
        fileExtensions = new String[] {".hex", ".HEX" };
        showAlert(null, null, null, R.string.save_map, 11, 3, saveType);
    }

    void checkExportFile(File dir, String fileName) {
        // An empty or null name becomes "no_name.hex".
        if (fileName == null || fileName.equals(""))
            fileName = "no_name";
        exportFile = new File(dir + File.separator + fileName + ".hex");
        if (exportFile.exists()) {
            // Overwrite is allowed only for save type 1, which then becomes 32. The dialog is
            // always passed 32.
            boolean overwrite = mapSaveType != 1 ? false : true;
            fileExists = overwrite;
            if (overwrite)
                mapSaveType = 32;
            showAlert(null, null, null, R.string.file_exist, 15, 3, 32);
        } else
            saveDumpFile();
    }
	private static int connectMode;
	public static boolean startupFlag;
	public static boolean deviceVersion;
	static boolean busInitDone;
	public static String[] bikeNames;
	static boolean dumpRequested;
	static protected boolean tpmsActive;
	static protected boolean editMode;
	public static int bankIndex;
	public static int refreshDelay;
	public static int retryCount;
	static protected boolean sessionPending;
	static protected boolean errorFlag;
	public static int currentCommand;
	public static int pendingState;
	public static boolean showGrid;
	public static boolean showTrace;
	public static boolean keepScreenOn;
	public static boolean soundAlerts;
	public static String bikeFilter;
	static String fallbackCommand;
	private static String[] labels;
	static boolean resetRequested;
	private static boolean paused;
	private static boolean connecting = false;
	private static boolean closing = false;
	public static boolean tpmsEnabled = false;
	private static boolean initDone = false;
	public static boolean awaitingBusInit = false;
	static int alertResult = 0;
	public static boolean refreshFlag = false;
	public static boolean demoMode = false;
	private static boolean importActive = false;
	private boolean stnSent;
	int channelIndex;
    private int commandStep;                                    // current step of command sequence

    // dialog instances
    AlertDialog activeDialog;
	public int sensorMask;
	String[] adapterInitCommands;
	private String connectLabel;
	boolean tableOpen = false;
	boolean gaugeOpen = false;
	boolean statusOverlay = false;
	private boolean dialogAccepted = true;
	private final BroadcastReceiver usbReceiver = new UsbPermissionReceiver(this);

	// Handles one reply from the adapter. Until initDone it steps through adapterInitCommands,
	// sending one entry per reply. After that it waits for the bus-init reply expected for
	// currentCommand, then passes later replies to EcuSession.processData as bytes.
	void handleResponse(String response)
	{
		// Removes any literal "null" text, the ">" prompt and line breaks. Spaces are removed
		// next, so later matching sees one continuous hex string.
		String trimmed = response.replace("null", "").replace(">", "").replaceAll("\n", "").replaceAll("\r", "");
		String msg;
		if ( trimmed.contains(" "))  msg = trimmed.replaceAll(" ", ""); else msg = trimmed;
		writeLine(logWriter, msg, null, 0, 0, true);
		FtdiModeControl.tickCount = 0;
		if ((!initDone) && (adapterInitCommands != null))
		{
			if (msg.contains("ELM327"))
			{
				msg = msg.replaceAll("ATWS", "");
				msg = msg.replaceAll("ATI", "");
				deviceVersion = msg.contains("327v2.");
				logEntry(0, "" + currentCommand + ":" + msg);
			} 
			else if (commandStep > 2 && adapterInitCommands[(commandStep - 1)].equals("STI"))
			{
				if (msg.contains("STN11") | msg.contains("STN22"))
				{
					editMode = isVersionSupported(msg);
					if (!stnSent) showToast(trimmed, true);
					stnSent = true;
				}
			}
			else if (msg.contains("?"))	deviceVersion = true;
			// This sends before the end check, so the last entry of adapterInitCommands still goes
			// out on the step that sets initDone.
			sendCommand(adapterInitCommands[commandStep],false);
			// Init only finishes when commandStep reaches the last index. The entry count decides
			// how many replies are consumed here.
			if (commandStep == adapterInitCommands.length - 1) {
				allowSend = true;
				commandStep = 0;
				initDone   = true;
				awaitingBusInit = true;
			    if (currentCommand == 0) EcuSession.setMode(EcuMode.MODE_SEED);
			    if (currentCommand == 8) EcuSession.setMode(EcuMode.MODE_ABS_DTC);
			    if (currentCommand == 20) EcuSession.setMode(EcuMode.MODE_READ_IDENT); 
			}
			else {
				logEntry(0, msg);
				commandStep += 1;
			}
		}
		else
		{
			if (awaitingBusInit)
			{
				String header;
				// Header expected in the bus-init reply for each currentCommand. Any value not
				// listed uses "486BD1", and 8 uses "486BD2".
				if (currentCommand == 2) header =  "80F5D5";
				else if (currentCommand == 4) header = "80F111";
				else if (currentCommand == 5) header = "83F110";
				else if (currentCommand == 6) header = "83F101";
				else if (currentCommand == 20) header = "A3F5D5"; else

				if (currentCommand == 8) header = "486BD2"; else   header = "486BD1";
				if ((msg.contains("BUSINIT:")) || (msg.contains(header)))
				{
					EcuSession.sessionStarted = false;
					if (msg.contains("ERROR")) 
					{
						logEntry(0, msg + "\n");					
						EcuSession.mode = EcuMode.MODE_NULL;					
					} else if (msg.contains("BUSY"))  
					{
						logEntry(0, msg + "\n");
						return;
					} else {
						awaitingBusInit = false;
						// Text before the header is logged on its own, and msg is cut to start at
						// the header for the checks below.
						int j = msg.indexOf(header);
						if (j >= 0)
						{	
							logEntry(0, msg.substring(0, j) + "\n");					
							msg = msg.substring(j, msg.length());
						}

					} 
				}
				// This whole chain runs only while awaitingBusInit was set on entry.
				if (msg.contains("CANERROR")) 
				{ 
					LedBar.setState(0); 
				} else 	if (msg.contains("NODATA"))
				{
					logEntry(0, msg + "\n");
					if (currentCommand == 0)
					{
						awaitingBusInit = false;
						EcuSession.retryAllowed = false;
						EcuSession.setMode(EcuMode.MODE_SEED);
					} else if (currentCommand == 1)
					{
						sendCommand("ATSHDAD5F1",false);
						EcuSession.sessionType = 3;
					} else if (currentCommand == 11)
					{
						if (pendingState == 2)
						{
							pendingState = 0;
						} else
						{
							showAdjustDialog(0, 0);
						} 
						currentCommand = protocol;
						resetState(false);
					} else if (currentCommand == 14) 
					{
						showAdjustDialog(9, 0);
						currentCommand = protocol;
						resetState(false);
					} else if (currentCommand == 16) 
					{
						String cmd;
						// The post-increment sends "0D" while retryCount is 0 to 4. The sixth
						// NODATA disables TPMS. retryCount is not reset here.
						if (retryCount++ <5)
						{
							cmd = "0D";
							sendCommand(cmd,false);
						} else 
						{
								disableTpms(true);
						}
					} else {EcuSession.mode = EcuMode.MODE_NULL;	} 
				} else if (currentCommand == 2)
				{	
					if (msg.contains("C1DA8F"))
					{
						awaitingBusInit = false;
						EcuSession.kLineReady = true;
						busInitDone = true;
						EcuSession.mode = EcuMode.MODE_INIT;
						sendCommand("ATSH80D5F5",false);
					}
				} else if (currentCommand == 4)
				{
					if (msg.contains("0160")) {
						awaitingBusInit = false;
						EcuSession.setMode(EcuMode.MODE_SESSION);
					}
				} else if (currentCommand == 5)
				{	
					if ((msg.contains("C1EF8F") | (msg.contains("C16B8F")))) {
						awaitingBusInit = false;
						EcuSession.mode = EcuMode.MODE_INIT;
					}
				} else if (currentCommand == 6)
				{	
					if (msg.contains("C1E98F")) {
						awaitingBusInit = false;
						EcuSession.mode = EcuMode.MODE_INIT;
					}
				} else if (currentCommand == 1)		
				{
					if (msg.contains("DAF1D5")) {	
						awaitingBusInit = false;
						EcuSession.sessionStarted = true;
						EcuSession.sessionType = 3;
						EcuSession.mode = EcuMode.MODE_SESSION;
					} else 	if (msg.contains("DAF1D606")) {	
						sendCommand("020904",false);
					} else if (msg.contains("DAF1D610")) {	
						byte[] reply = hexToBytes(msg,false);
					 		if (reply.length > 34) {
								System.arraycopy(reply, 29, EcuSession.ecuCode, 0, 6);
							}
							sendCommand("ATSHDAD5F1",false);
					}
					else	sendCommand("021003",false);
				} else if (currentCommand == 3)		
				{
					if (msg.contains("7E8"))
					{
						awaitingBusInit = false;
						EcuSession.sessionStarted = true;
						EcuSession.mode = EcuMode.MODE_SEED;
					}
				} else if (currentCommand == 11)		
				{
					String cmd;
					// Stays false when no follow-up command or mode was set. currentCommand then
					// returns to protocol below.
					boolean waitA = false;
					if (msg.contains("7048D01")) 
					{ 
						LedBar.setState(2);
						ledBar.setLevel(1);
						logEntry(0,"8D01");
						if (pendingState == 2)
						{
							cmd = (tpmsEnabled) ? "3100" : "3101";
							sendCommand(cmd, false);
							waitA = true;
						} else {
							sendCommand(fallbackCommand,false);
							waitA = true;
						}
					} else if (msg.contains("704B000"))
					{
						logEntry(0,"B000\n");						
						pendingState = 0;
					} else if (msg.contains("704B100"))
					{
						logEntry(0,"B100");
						// "3006" is sent when flags[1] is set, and "3000" when only flags[2] is
						// set.
						if (flags[1] | flags[2])
						{ 
							cmd = (flags[1])  ? "3006" : "3000";
							sendCommand(cmd, false);
							waitA = true;
						} else {
							pendingState = 0;
						}
					} else if (msg.startsWith("704B3") | msg.startsWith("704B4")) 
					{
						logEntry(0,msg + "\n");
						// Reads the two hex digits after the 5-character prefix, so msg needs at
						// least 7 characters. 255 clears params and the LED, other non-zero values
						// go to MODE_INTERVAL, and 0 starts reading.
						int temp = EcuSession.parseHex(msg.substring(5, 7), 2)[0] & 0xff;
						if (temp == 255) 
						{
							showAdjustDialog(0, 0);
							LedBar.setState(0);
						} else if (temp > 0) 
						{

							EcuSession.setMode(EcuMode.MODE_INTERVAL);
							waitA = true;
						} else 
						{
							startReading();
						}
					} else if (msg.startsWith("704DC"))
					{
						logEntry(0,msg + "\n");
						int temp = EcuSession.parseHex(msg.substring(5, 7),2)[0] & 0xff;
						if (temp == 255) 
							{
								showAdjustDialog(0, 0);
								LedBar.setState(0);
							} else {
							startReading();
							}	
					} else if (msg.equals("OK")) {
						// a set-up command's late answer (a reply under way at the reset shifts them): the dashboard's follows
						waitA = true;
					} else  {
						logEntry(0,msg + "\n");
						showAdjustDialog(0, 0);
						LedBar.setState(0);
					} 
					if (!waitA) {
						currentCommand = protocol;
						resetState(false);
					}
				} else if (currentCommand == 14)
				{
					if (msg.contains("602")) 
					{
						awaitingBusInit = false;
						EcuSession.setMode(EcuMode.MODE_TPMS);
					}
				} else if (currentCommand == 16)
				{
					if (msg.contains("600"))
					{
						awaitingBusInit = false;
						EcuSession.setMode(EcuMode.MODE_TPMS_STATUS);
						LedBar.setState(1);
						tpmsActive = false;
					}
				}
			}				
			// This runs for every reply after init, whether or not bus init is still awaited.
			if ((msg.contains("NODATA")) && (currentCommand == 1))
			{
				if (EcuSession.mode == EcuMode.MODE_READ_DATA_BLOCK)
				{
					if (errorFlag) {
						showAlert(null,null,ftdiControl.getErrorMessage(EcuResultCode.ERR_FAILED),0,2,2,19);
						EcuSession.setMode(EcuMode.MODE_NULL);
					} else {
						boolean offsetZero = EcuSession.values[65].equals("ffffffff");					
						// connectMode is post-incremented, so with it starting at 0 the error
						// appears on the fourth such NODATA. It appears at once when values[65] is
						// "ffffffff".
						if ((connectMode++ > 2) | (offsetZero)) showConnectionError();					
					}
				} else if ((EcuSession.mode == EcuMode.MODE_REQ_PROGRAM) && (EcuSession.pendingBlocks>0))	EcuSession.nextBlock();			
			} else if ((msg.contains("OK")) | (msg.contains("BUSY")))
				{
					int j = msg.indexOf("OK");
					if (j >= 0) {
						logEntry(0,msg.substring(0,(j+2)) + "\n");
						return;
					}
					j = msg.indexOf("BUSY");
					if (j >= 0) logEntry(0,msg.substring(0,(j+4)) + "\n");
					return;
				}
			if (!awaitingBusInit) 
			{
				// Commands 3, 14 and 16 are converted with the zero-insertion form of hexToBytes.
				boolean bQ = (currentCommand == 3);
				bQ = (bQ | (currentCommand == 14));
				bQ = (bQ | (currentCommand == 16));
				byte[] byteBuffer = hexToBytes(msg,bQ);
				EcuSession.processData(byteBuffer, 0, byteBuffer.length, false);
			} else {EcuSession.mode = EcuMode.MODE_NULL;LedBar.setActive(false);	} 	
		}
	}

	
	// Only a button press flips tpmsMode. Every call reapplies the delay, which is 1000 in TPMS
	// mode, and redraws the status bar and menu.
	private void toggleDashboard(boolean buttonPressed)
	{
		if (buttonPressed)
		{
			tpmsMode = !tpmsMode;
			if (autoMode) refreshFlag = true;
		}
	    dashboardFlag = !autoMode;		
		if (tpmsMode) setDelay(1000);	else setDelay(refreshDelay);		
		statusBar.setTitle((tpmsMode) ? null : getText(R.string.dashboard).toString(),!displayFlag,tpmsMode);  
		statusBar.setStatusFlags(mode, (tpmsMode | statusOverlay), true, displayFlag,bluetoothPermission,false);
		updateMenu();
	}

	// activeFlag selects between the accept and decline tables below. The same action number can
	// mean different things in each.
	void handleAction(boolean activeFlag, int action)
	{
		dialogAccepted = activeFlag;
		if (dialogAccepted) {
			switch (action)
			{
			case 50:
				// The duration 1 is Toast.LENGTH_LONG.
				if (swipeMode == 0) Toast.makeText(this, getText(R.string.swipe_screen).toString(), 1).show();
				break;
			case 27:
				showAlert(null,null,null, R.string.write_caution,20,3,16);
				break;
			case 3:
				applyGroup(0);
				break;
			case 5:
				EcuSession.writeMode = 1;
				break;
			case 6:
				selectSensorBank(11);
				break;
			case 7:
				if (!EcuSession.reading)
				{
					EcuSession.writePending = false;
					FtdiModeControl.setTimeout(8);
				}
				break;
			case 8:
				cancelAltDialog();
				if (EcuSession.flashPending | EcuSession.writePending) {
					showAlert(null,null,ftdiControl.getErrorMessage(EcuResultCode.ERR_FAILED),0,2,2,10);
				}
				break;
			case 9:
				dumpMode = false;
				bankIndex = alertResult;
				if ((EcuSession.sessionStarted | EcuSession.reading | EcuSession.dumpActive | EcuSession.tuneActive)) showUnknownEcuDialog();
				else EcuSession.bankSelected = true;	
				break;
			case 10:
				if (EcuSession.flashPending | EcuSession.writePending)
				{
					EcuSession.writePending = false;
					EcuSession.flashPending = false;
					EcuSession.verifyPending = false;
					EcuSession.transferActive = false;
					EcuSession.writeConfirmed = false;
					EcuSession.progress = 0;
					EcuSession.blockIndex = 0;
					EcuSession.blockCount = 0;					
				}
				cancelAltDialog();
				ledBar.setLevel(0);
				EcuSession.retryAllowed = true;
				FtdiModeControl.setTimeout(8);
				currentCommand = protocol;
				// True only when bits 8-15 of ecuId equal 0x08. For example 0x0812 gives true,
				// while the default -1 gives 0xFF00 and so false.
				debugSend = ((ecuId & 0xFF00) == 2048) ? true : false;				
				updateMenu();
				break;
			case 11:
				EcuSession.writePending = false;
				EcuSession.flashPending = false;
				EcuSession.verifyPending = false;
				cancelAltDialog();
				FtdiModeControl.setTimeout(8);
				break;
			case 12:
				if (debugSend) EcuSession.startDebug(); else EcuSession.debugPending = true;
				break;
			case 13:	//unplug switch dialog
				cancelAltDialog();
				EcuSession.flashPending = false;
				EcuSession.transferActive = false;
				EcuSession.writeConfirmed = false;
				EcuSession.progress = 0;
				FtdiModeControl.sleepMs(250);
				showAlert(null,null,ftdiControl.getErrorMessage(EcuResultCode.UNPLUG_SWITCH),0,20,2,10);
				break;
			case 14:
				cancelAltDialog();
				EcuSession.writePending = false;
				EcuSession.flashPending = false;
				EcuSession.transferActive = false;
				EcuSession.writeConfirmed = false;
				shutdown(false);
				break;
			case 15:
				FtdiModeControl.setTimeout(8);
				break;
			case 16:
				// the options go into the image written, as into a saved map (ByteSearch.encode)
				TableData.storeOptions();
				if (currentCommand == 1) 
				{
					EcuSession.flashPending = true; 
					EcuSession.writeConfirmed = true; 
					resetState(false);
				} else {
					EcuSession.writeConfirmed = true;
					EcuSession.confirmWrite(true);
				}
				FtdiModeControl.setTimeout(8);
				break;
			case 17:
				resetRequested = true;
				bondRequested = true;
				checkRequirements();
				break;
			case 18:
				FtdiModeControl.setTimeout(8);
				// Choices 1 and 2 both become bank 1, and 0 stays 0.
				if (alertResult > 1) alertResult -= 1;
				EcuSession.bank = (byte) alertResult;
				if (btConnected) pendingStop = true; else EcuSession.applyBank();
				break;
			case 19:
				cancelAltDialog();
				EcuSession.writePending = false;
				EcuSession.flashPending = false;
				EcuSession.verifyPending = false;
				EcuSession.transferActive = false;
				EcuSession.writeConfirmed = false;
				EcuSession.progress = 0;
				showAlert(null,null,ftdiControl.getErrorMessage(EcuResultCode.ERR_OFFON ),0,20,3,11);
				break;
			case 20:
				dumpRequested = true;
				startConnection();
				break;
			case 1://exit
				stopLog();
				shutdown(false);
				{
					try
					{
						if (logWriter != null)
						{
							logWriter.flush();
							logWriter.close();
						}
						if (logStream != null) logStream.close();					
					} catch (IOException e) {
						if (debugEnabled) Log.e("MainActivity", Log.getStackTraceString(e));
					}					
				}	
				// unregisterReceiver throws IllegalArgumentException if the receiver is not
				// registered, so this case must run only once per registration.
				unregisterReceiver(usbReceiver);
				savePreferences();
				finish();
				break;
			case 2:
				dialogMode = 0;
				showFileChooser();
				break;
			case 4:
				showFileChooser();
				break;
			case 21:
				importPcFile();
				break;
			case 32:
				saveDumpFile();
				// After a successful save this re-enters the exit action (1).
				if (fileExists)	 handleAction(true,1);
				break;
			case 36:
				// Sets bit (type - 42) in columnOffset. A type of 42 sets bit 0 and 45 sets bit 3.
				// Java takes the shift distance mod 32.
				columnOffset = (1 << (channelTypes[columnIndexMap[baseValue]] - 42)) | columnOffset;     
				updateGaugeValue();
				break;
			case 33:
			    saveBufferToFile();
				if (fileExists) handleAction(true,1);
				break;
			case 22:
				dialogMode = 0;
				// The table view opens only for ecuId 80 to 4095. The default -1 shows the
				// warning.
				if ((ecuId < 80) || (ecuId >= 4096)) showWarning(3, 26);
				else {
					openTableView();
				}
				break;
			case 23:
				sessionPending = true;
				break;
			case 24:
				resetMapSize();
				break;
			case 25:
				showMapInfoDialog(false); 
				break;				
			case 26:
				openTableView(); 
				break;							
			case 28:
				queueCommand(requestCount);
				break;
			case 29:
				showWarning(3, 16);
				break;
			case 30:
				startActivityForResult(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), 16);
				break;
			case 31:
				showWarning(3, 27);
				break;			
			case 37:
				showBleedStartDialog();
				break;
			}
		} else {		
			switch (action)
			{
			case 8:
				if (EcuSession.flashPending | EcuSession.writePending) {
					EcuSession.writePending = false;
					EcuSession.flashPending = false;
					EcuSession.transferActive = false;
					cancelAltDialog();
				}
				shutdown(false);
				break;
			case 9:
				if (!EcuSession.reading)
				{
					EcuSession.writePending = false;
					FtdiModeControl.setTimeout(8);
				}
				break;
			case 10:
				if (EcuSession.writePending) {
					EcuSession.writePending = false;
					EcuSession.verifyPending = false;
					EcuSession.progress = 0;
					cancelAltDialog();
				}
				shutdown(false);
				break;
			case 11:
			case 16:
				shutdown(false);
				break;		
			case 17:
				pasteAvailable = false;
				break;
			case 18:
				FtdiModeControl.setTimeout(8);
				break;			
			case 30:
				 setGpsStatus(false);
				 frameParser.onSpeedUpdate(0.0F,false);
				 break;
			case 32:
			case 33:
				if (fileExists) handleAction(true,1);
				break;
			}
		}
	}

	// selected is indexed by the position among sensors with an id above 0, so it needs at least
	// sensorCount entries.
	void applySensorSelection(boolean[] selected)
	{
		int index = 0;
		int count = sensorView.sensorCount;
		short[] ids = sensorView.trackedFlags;
		short[] ports = sensorView.sensorCells;
		boolean[] visible = sensorView.visible;
		// The mask is rebuilt from zero from selected sensors with a port and visible ones without a
		// port. Indexes of 32 or more wrap because int shifts are taken mod 32.
		sensorMask = 0;
		for (int k = 0; k < ids.length; k++)
		{
			if (ids[k] > 0)
			{
				// sensors without a port keep their visibility and mask bit
				if (ports[k] != -1)
				{
					int bit = 1 << index;
					if (selected[index]) sensorMask = bit | sensorMask;
					visible[k] = selected[index];
				}
				else if (visible[k]) sensorMask |= 1 << index;
				// A sensor without a port still uses up an index, so the positions in selected
				// stay aligned with the list.
				index++;
			}
			// The loop stops once sensorCount ids above 0 have been seen, even if ids is longer.
			if (index == count) break;
		}
		sensorView.refresh();
	}

	
	// Upper-case hex only. A lower-case digit counts as non-hex. Odd-length text gives an all-zero
	// array of length / 2 without parsing.
	private static byte[] hexToBytes(String s, boolean flag)
	{
		byte[] byteBuffer;
		String hex;
		StringBuffer sBuffer;
		int value = 0;
		int i = s.length(); 
		int j = i / 2;
		if (flag)
		{
			// prefix every 20-character block with a "0"
			sBuffer= new StringBuffer(s);
			// Inserts at 0, 20, 40 of the growing buffer. A 20-character input gets zeros at
			// indexes 0 and 20, which makes 22 characters and 11 bytes.
			for (int k=0; k<i; k+=20)
			{ 
				sBuffer.insert(k, "0");
				i+=1;
			}
			hex=sBuffer.toString();
			
		} else hex=s;
		i = hex.length() / 2;		
		byteBuffer = new byte[i];
		if (i * 2 == hex.length())
			for (int k = 0; k < i; k++) {
				j = "0123456789ABCDEF".indexOf(hex.substring(k * 2, k * 2 + 1));
				// a non-hex high nibble reuses the previous value
				if (j < 0) j = value;
				value = j << 4;
				int m = "0123456789ABCDEF".indexOf(hex.substring(k * 2 + 1, k * 2 + 2));
				// A non-hex low digit leaves only the high nibble, so "A?" gives 0xA0.
				if (m >= 0) value |= m;
				byteBuffer[k] = (byte) (value);
			}
		return byteBuffer;
	}

	
	// Lists bike names longer than one character. Names ending in "3" appear only when
	// allowAllFlag is set.
	private void showBikeDialog()
	{
		cancelCurrentDialog();
		int[] offsetList;
		int length = bikeNames.length;
		channelIndex = -1;
		int n,colon;

		int i = 0;
		for (int k = 0; k < length; k++) {
			if ((bikeNames[k].length() > 1)
					&& ((!bikeNames[k].substring(bikeNames[k].length() - 1)
							.equals("3")) || (allowAllFlag)))
				i++;
		}
		String[] names = new String[i];
		String[] items = new String[i];
		offsetList = new int[i];
		n = 0;
		// Must use the same filter as the counting loop above, or the arrays sized from it
		// overflow or keep null slots.
		for (int k = 0; k < length; k++) {
			if ((bikeNames[k].length() > 1)
					&& ((!bikeNames[k].substring(bikeNames[k].length() - 1)
							.equals("3")) || (allowAllFlag))) {
				String name = bikeNames[k];
				colon = name.indexOf(":");
				if (colon < 0) {
					offsetList[n] = -1;
					names[n] = name;
					items[n] = " " + name;
				} else {
					// The text after ":" is looked up in the 22-character table. For example
					// "Name:B" gives offset 11 and label "Name". A name without ":" gets -1.
					offsetList[n] = "0123456789ABCDEFGHIJKL".indexOf(name
							.substring(colon + 1));
					names[n] = name.substring(0, colon);
					items[n] = " " + name.substring(0, colon);
				}
				// The bike named bikeFilter is preselected. With no match channelIndex stays -1 and
				// nothing is preselected.
				if (names[n].equals(bikeFilter)) {
					channelIndex = n;
				}
				n++;
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getText(R.string.selectbike).toString());
		builder.setSingleChoiceItems(items, channelIndex, new BikeItemListener(this));
		builder.setCancelable(true);
		builder.setNegativeButton(getText(R.string.cancel).toString(), new NoOpDialogListener(this));
		builder.setPositiveButton(getText(R.string.ok).toString(), new BikeOkListener(this, names, offsetList));
		activeDialog = builder.create();
		activeDialog.show();
	}

	
	// Lists OptionTable entries whose available value is 1. arrayColumns maps each list position
	// back to its table index.
	private void showOptionDialog() {
		int count = 0;
		cancelCurrentDialog();
		String[] optionNames = TableData.names;
		int[] optionStates = TableData.available;
		int total = optionNames.length;
		int visibleCount = 0;
		for (int index = 0; index < total; index++) {
			if (optionStates[index] == 1) {
				visibleCount++;
			}
		}
		String[] arrayC = new String[visibleCount];
		int[] arrayColumns = new int[visibleCount];
		for (int index = 0; index < total; index++) {
			if (optionStates[index] == 1) {
				// When baseValue is not a visible entry, channelIndex keeps its previous value as
				// the preselection.
				if (index == baseValue) {
					this.channelIndex = count;
				}
				arrayC[count] = " " + optionNames[index];
				arrayColumns[count] = index;
				count++;
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setSingleChoiceItems(arrayC, this.channelIndex, new OptionItemListener(this, arrayColumns));
		builder.setCancelable(true);
		AlertDialog alertDialog = builder.create();
		alertDialog.setOnShowListener(new OptionShowListener(this));

		alertDialog.show();
	}
    static int pendingLength;
    static int pendingOffset;
    static int requestIdValue;
    public static boolean adjustMode;
    static EcuSession ecuSession;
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

	// Map properties
	public static String mapName;
    public static String bannerText;
    public static int[] shiftTimes;
    public static int ecuWcgi;
    public static int ecuParamMask;
    public static int ecuCo;
    public static int ecuIacv;
    public static int ecuLtft;
    private static TextView paddingView;
    private static boolean notListed;
    static int coTrimInitial;
    static int coValue;
    static int wcgiValue;
    static int iacvValue;
    static int ltftValue;
    static int fuelLevel;
    public static boolean testPaused = false;
    public static boolean selectionPending = false;

    // Colon-separated model codes. showServiceDialog matches vinNumber against this string as a
    // substring.
    private static String validCodes = ":10V:11V:16D:17V";
    private static int[] timeoutTable = { 1000, 5000, 6000, 7500, 10000, 12000, 600, 3000, 4000, 5000, 6000, 7500 }; // service interval table (km and miles)
    private static int timeoutLevel;                // entries skipped for unlisted models

    private MenuItem modifyItem;
    private MenuItem adjItem, importItem, importPcItem, copyItem, pasteItem, errorItem, editItem;

    protected TextView coValueView;
    protected TextView wcgiValueView;
    protected TextView iacvValueView, ltftValueView, trimCoValueView;
    protected SeekBar trimCoSeekBar;
    String jobTitle;
    String description;
    String ecuInfo;
    Handler countdownHandler;
    private String[] deviceResetNames;
    private String[] deviceTestNames;

    public boolean autoRefresh = false;
    boolean flagB = false;
    Activity hostActivity = this;
    String [] longBandNames, shortBandNames;

    private Runnable tpmsStartTask;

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
        builder.setSingleChoiceItems(deviceTestNames, listIndex, new TestChoiceListener(this));
        builder.setCancelable(true);
        builder.setNegativeButton(getText(R.string.close).toString(), new NoOpDialogListener(this));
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
            jobTitle = getText(R.string.reset_tps).toString();
            builder.setPositiveButton(jobTitle, new ResetTpsListener(this));

            // calculate range of CO slider
            int windowMax;
            int windowMin;
            windowMin = (ecuCo);
            // Builds a window 200 units wide around ecuCo, aligned to hundreds and pushed away
            // from zero. Java division truncates toward zero, so the extra -1 or +1 moves the edge
            // past the value: -150 gives -200..0, 150 gives 0..200 and 0 gives -100..100. The
            // lower edge stops at -1000 and the upper edge is capped just below 1000.
            if (windowMin < 0) {
                windowMin = ((windowMin - 20) / 100) - 1;
                windowMin = Math.max(windowMin, -10);
                windowMin *= 100;
                windowMax = windowMin + 200;
            } else {
                windowMax = (windowMin + 20) / 100 + 1;
                windowMax = (int) (Math.min(windowMax, 9.99f) * 100);
                windowMin = windowMax - 200;
            }

            // set initial values for sliders
            coValueView = layout.findViewById(R.id.co_value);
            coValueView.setTag("0");
            coValue = ecuCo;
            // Raw value is in tenths, so 150 shows as 15.0. The decimal separator follows the
            // device locale.
            coValueView.setText(String.format("%.1f", (float) ecuCo / 10));
            SeekBar seek1 = layout.findViewById(R.id.seek_co);
            // One slider step is 7.8125 raw units, so the 200-unit window gives a maximum of 25
            // (200 / 7.8125 = 25.6, truncated). Progress is the distance from the lower edge in
            // the same steps.
            seek1.setMax((int) ((windowMax - windowMin) / 7.8125f));
            seek1.setProgress((int) ((coValue - windowMin) / 7.8125f));
            // Each Sagem slider is enabled by its own bit of ecuParamMask: bit 0 for CO, bit 1 for
            // IACV and bit 2 for LTFT.
            seek1.setEnabled((ecuParamMask & 1) == 1);
            seek1.setOnSeekBarChangeListener(new CoSeekListener(this, 7.8125f, windowMin, coValueView));

            iacvValueView = layout.findViewById(R.id.iacv_value);
            iacvValueView.setTag("0");
            iacvValue = ecuIacv;
            iacvValueView.setText(Integer.toString(iacvValue));
            SeekBar seek3 = layout.findViewById(R.id.seek_iacv);
            seek3.setMax(255);
            seek3.setProgress(iacvValue);
            seek3.setEnabled((ecuParamMask & 2) == 2);
            seek3.setOnSeekBarChangeListener(new IacvSeekListener(this, iacvValueView));

            // calculate range of LTFT slider
            windowMin = (ecuLtft);
            if (windowMin < 0) {
                windowMin = ((windowMin - 20) / 100) - 1;
                windowMin = Math.max(windowMin, -10);
                windowMin *= 100;
                windowMax = windowMin + 200;
            } else {
                windowMax = (windowMin + 20) / 100 + 1;
                windowMax = (int) (Math.min(windowMax, 9.99f) * 100);
                windowMin = windowMax - 200;
            }
            ltftValueView = layout.findViewById(R.id.ltft_value);
            ltftValueView.setTag("0");
            ltftValue = ecuLtft;
            ltftValueView.setText(String.format("%.1f", (float) ecuLtft / 10));
            SeekBar seek4 = layout.findViewById(R.id.seek_ltft);
            // Same 200-unit window as the CO slider, but here one slider step is one raw unit, so
            // the maximum is 200.
            seek4.setMax(windowMax - windowMin);
            seek4.setProgress(ltftValue - windowMin);
            seek4.setEnabled((ecuParamMask & 4) == 4);
            seek4.setOnSeekBarChangeListener(new LtftSeekListener(this, windowMin, ltftValueView));
        } else if (EcuSession.isWalbro) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.adj_walbro,
                    dialogParent);
            builder.setView(layout);

            // command for TPS reset
            jobTitle = getText(R.string.reset_tps).toString();
            builder.setPositiveButton(jobTitle, new ResetTpsListener(this));

            // calculate range of CO slider
            int windowMax;
            int windowMin;
            windowMax = (ecuCo);
            // Window is 64 units wide and kept within 0..255; windowMax holds the value until the
            // edges are set. 40 gives 8..72, 10 gives 0..64 and 240 gives 191..255.
            if (windowMax < 100) {
                windowMin = Math.max(windowMax - 32, 0);
                windowMax = windowMin + 64;
            } else {
                windowMax += 32;
                windowMax = Math.min(windowMax, 255);
                windowMin = windowMax - 64;
            }

            // set initial values for sliders
            coValueView = layout.findViewById(R.id.wco_value);
            coValueView.setTag("0");
            coValue = ecuCo;
            // Raw value is in 1/128 units, so 192 shows as 1.500.
            coValueView.setText(String.format("%.3f", (float) ecuCo / 128));
            SeekBar seek1 = layout.findViewById(R.id.seek_wco);
            seek1.setMax(windowMax - windowMin);
            seek1.setProgress(coValue - windowMin);
            seek1.setOnSeekBarChangeListener(new WcoSeekListener(this, windowMin, coValueView, 128));

            // calculate range of WCGI slider
            windowMax = (ecuWcgi);
            if (windowMax < 100) {
                windowMin = Math.max(windowMax - 32, 0);
                windowMax = windowMin + 64;
            } else {
                windowMax += 32;
                windowMax = Math.min(windowMax, 255);
                windowMin = windowMax - 64;
            }
            wcgiValueView = layout.findViewById(R.id.wcgi_value);
            wcgiValueView.setTag("0");
            wcgiValue = ecuWcgi;
            wcgiValueView.setText(String.format("%.3f", (float) ecuWcgi / 128));
            SeekBar seek2 = layout.findViewById(R.id.seek_wcgi);
            seek2.setMax(windowMax - windowMin);
            seek2.setProgress(wcgiValue - windowMin);
            seek2.setOnSeekBarChangeListener(new WcgiSeekListener(this, windowMin, wcgiValueView, 128));
        } else {

            // build list of adjust commands
            builder.setSingleChoiceItems(deviceResetNames, requestCount, new AdjustChoiceListener(this));
            builder.setPositiveButton(getText(R.string.run).toString(), new RunAdjustListener(this));
        }
        builder.setNegativeButton(getText(R.string.close).toString(), new NoOpDialogListener(this));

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
        trimCoValueView = layout.findViewById(R.id.trimco_value);
        trimCoSeekBar = layout.findViewById(R.id.seek_trimco);
        trimCoValueView.setTag("0");
        coTrimInitial = ecuCo;
        coValue = ecuCo;
        refreshTrimDisplay();
        trimCoSeekBar.setOnSeekBarChangeListener(new TrimCoSeekListener(this));
        builder.setPositiveButton(R.string.ok, new OkListener(MainActivity.this));
        builder.setNegativeButton(getText(R.string.cancel).toString(), new NoOpDialogListener(this));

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
        // Not cancelable, so the user must press OK or Cancel. km is preselected, and OK takes it
        // unless another unit is picked.
        builder.setCancelable(false);
        fuelLevel = 0;
        builder.setSingleChoiceItems(unitNames, 0, new UnitChoiceListener(this));
        builder.setPositiveButton(getText(R.string.ok).toString(), new UnitOkListener(this));
        builder.setNegativeButton(getText(R.string.cancel).toString(), new NoOpDialogListener(this));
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
        builder.setNegativeButton(getText(R.string.cancel).toString(), new NoOpDialogListener(this));

        // show dialog
        activeDialog = builder.create();
        activeDialog.show();
    }

	public boolean showAbsDialog()
     {
         cancelCurrentDialog();
         String[] actionNames = appContext.getResources().getStringArray(R.array.btn_alert);
         String absTitle = appContext.getResources().getStringArray(R.array.reset_devices)[6];
         AlertDialog.Builder builder = new AlertDialog.Builder(this);
         LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
         View view = inflater.inflate(R.layout.abs_dialog, dialogParent);
         builder.setView(view);
         builder.setTitle( absTitle );
         builder.setIcon( R.drawable.abs );
         builder.setCancelable( false );
         absDtcLabel = view.findViewById( R.id.abs_dtc_str );
         absDtcValue = view.findViewById( R.id.abs_dtc_val );
         frontWheelLabel = view.findViewById( R.id.front_wheel );
         frontWheelValue = view.findViewById( R.id.front_wheel_val );
         rearWheelLabel = view.findViewById( R.id.rear_wheel );
         detailView = view.findViewById( R.id.rear_wheel_val );
         brakeSwitchLabel = view.findViewById( R.id.brake_switch );
         brakeSwitchValue = view.findViewById( R.id.brake_switch_val );
         absStateLabel = view.findViewById( R.id.abs_state );
         absStateValue = view.findViewById( R.id.abs_state_val );
         // setGaugeValue writes the live ABS values (types 11, 13, 14) through these names.
         front = frontWheelValue; brakeSwitch = brakeSwitchValue; absSwitch = absStateValue;
         // Any failure while filling the layout returns false before buttons are added or the
         // dialog is shown. The static views still point at the new layout.
         try {
             absDtcLabel.setText( R.string.error_codes );
             absDtcValue.setTypeface( MainActivity.tf );
             // -256 is 0xFFFFFF00, opaque yellow.
             absDtcValue.setTextColor( -256 );
             frontWheelLabel.setText( R.string.fr_wheel );
             frontWheelValue.setTypeface( MainActivity.tf );
             frontWheelValue.setTextColor( -256 );
             rearWheelLabel.setText( R.string.rr_wheel );
             detailView.setTypeface( MainActivity.tf );
             detailView.setTextColor( -256 );
             brakeSwitchLabel.setText( R.string.brake_switch );
             brakeSwitchValue.setTypeface( MainActivity.tf );
             absStateLabel.setText( R.string.abs_lamp );
             absStateValue.setTypeface( MainActivity.tf );
         }
         catch (Exception e)
         {
             return false;
         }
         builder.setNegativeButton( actionNames[7], new AbsNegativeListener(this));
         builder.setNeutralButton( actionNames[8], new EraseClickListener(this));
         builder.setPositiveButton( actionNames[9], new AbsPositiveListener(this));
         this.activeDialog = builder.create();
         this.activeDialog.show();   
         this.absNeutralButton = this.activeDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
         // Neutral and positive buttons start disabled, and absReady is cleared along with them.
         if ( this.absNeutralButton != null ) this.absNeutralButton.setEnabled(false);
         this.absPositiveButton = this.activeDialog.getButton(DialogInterface.BUTTON_POSITIVE);
         if ( this.absPositiveButton != null)  this.absPositiveButton.setEnabled(false);
         EcuSession.absReady = false;
         LedBar.setState(1);
         // The engine session stops and the ABS unit's starts (command 8): its codes enable the
         // buttons, then its live values fill the dialog.
         stopSession(true);
         return true;
     }

    /**
     * Dialog for TPMS functions.
     */
    void showTpmsDialog() {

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
        builder.setTitle(jobTitle);
        builder.setIcon(R.drawable.tire);
        builder.setMessage("\n" + ff);
        builder.setCancelable(false);
        paddingView = layout.findViewById(R.id.test_msg);
        paddingView.setTypeface(typeface);

        // start the TPMS task after half a second
        waitHandler.postDelayed(tpmsStartTask, 500);
        builder.setNegativeButton(getText(R.string.cancel).toString(), new TpmsCancelListener(this));

        // show dialog
        activeDialog = builder.create();
        activeDialog.show();
    }

	/**
	 * Display the running or paused step of the bleed process
	 */
	public void showBleedDialog() {
		cancelCurrentDialog();
		testMsgView = null;
		selectionPending = false;
		int bleed_label_id = R.string.bleed_pause;
		int refreshing_id = 1;
		// Only step 1 shows the in-progress text; every other step shows the pause text.
		if (bleedStep == refreshing_id)
			bleed_label_id = R.string.bleed_progress;

		String wait_msg = appContext.getText(bleed_label_id).toString();
		AlertDialog.Builder bldr = new AlertDialog.Builder(this);
		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = li.inflate(R.layout.testdialog, dialogParent);
		bldr.setView(v);
		bldr.setTitle(jobTitle);
		bldr.setIcon(R.drawable.abs);
		bldr.setMessage("\n" + wait_msg);
		bldr.setCancelable(false);
		testMsgView = v.findViewById(R.id.test_msg);
        testMsgView.setTypeface(typeface);

        // Step 0 starts a fresh 10-second countdown ticking every 1000 ms. Any other step pauses
        // gauge text updates and starts the progress bar instead.
        if (bleedStep == 0) {
			testPaused = false;
        	bleedCountdown = 10;
			testMsgView = v.findViewById(R.id.test_msg);
			testMsgView.setTypeface(typeface);
			testMsgView.setText(Integer.toString(bleedCountdown));
			countdownHandler.postDelayed(countdownRunnable, 1000);

			bldr.setPositiveButton(getText(R.string.pause).toString(), null);
			
        } else {
			testPaused = true;
			updateProgressBar(true);
        	startProgress(6800);
        }
        
		bldr.setNegativeButton(getText(R.string.finish).toString(), new BleedStartListener(this));
		
        activeDialog = bldr.create(); 
        activeDialog.show();
		// getButton returns null until the dialog is shown, so this must follow show(). The finish
		// button is disabled for every step above 0.
		Button b = activeDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		if ((b != null) && bleedStep > 0) {
			b.setEnabled(false);
		}
		// Pause keeps the dialog open (its listener is set on the button): Continue or Finish follow.
		if (bleedStep == 0) {
			activeDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new PauseListener(this));
		}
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
        gaugeRpm.setState(deviceState, mode == 1);
        sensorView.reset(deviceState, true);
        autoMode = false;
        bondRequested = false;
        updateMenu();
    }

    /**
     * Quick shifter dialog.
     */
    void showQuickShifterDialog() {
        shiftTimes = new int[3];
        String[] strings = getResources().getStringArray(R.array.btn_alert);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.quickshifter, (ViewGroup) findViewById(R.id.quick_shifter));

        builder.setTitle(getText(R.string.qshift_times).toString());
        builder.setView(layout);

        // RPM thresholds
        String lowRpm = Integer.toString((qshiftLevel >> 24 & 0xff) * 100);
        String highRpm = Integer.toString((qshiftLevel >> 16 & 0xff) * 100);

        // layout elements
        TextView lowText   = layout.findViewById(R.id.lowshift_text );
        TextView midText   = layout.findViewById(R.id.midshift_text );
        TextView highText  = layout.findViewById(R.id.hightshift_text );

        TextView lowValue  = layout.findViewById(R.id.lowshift_value);
        TextView midValue  = layout.findViewById(R.id.midshift_value );
        TextView highValue = layout.findViewById(R.id.hightshift_value);

        SeekBar lowSeek    = layout.findViewById(R.id.lowshift_seek  );
        SeekBar midSeek    = layout.findViewById(R.id.midshift_seek  );
        SeekBar highSeek   = layout.findViewById(R.id.hightshift_seek);

        // extract shift times (5 bits each)
        qshiftValue = qshiftLevel & 0xffff;
        shiftTimes[0] = qshiftValue & 31;
        shiftTimes[1] = (qshiftValue >> 5) & 31;
        shiftTimes[2] = (qshiftValue >> 10) & 31;
        lowSeek.setProgress(shiftTimes[0] - 3);
        midSeek.setProgress(shiftTimes[1] - 3);
        highSeek.setProgress(shiftTimes[2] - 3);

        // set labels and slider listeners
        lowText.setText (getText(R.string.rpmdw).toString() + " " + lowRpm);
        midText.setText (getText(R.string.rpmup).toString() + " " + lowRpm);
        highText.setText(getText(R.string.rpmup).toString() + " " + highRpm);
        lowValue.setText(Integer.toString(shiftTimes[0] * 10));
        midValue.setText(Integer.toString(shiftTimes[1] * 10));
        highValue.setText(Integer.toString(shiftTimes[2] * 10));
        lowSeek.setOnSeekBarChangeListener(new LowShiftSeekListener(this, lowValue));
        midSeek.setOnSeekBarChangeListener(new MidShiftSeekListener(this, midValue));
        highSeek.setOnSeekBarChangeListener(new HighShiftSeekListener(this, highValue));

        // button configuration
        builder.setPositiveButton(strings[1], new QuickShiftOkListener(MainActivity.this));
        builder.setNegativeButton(strings[0], new NoOpDialogListener(MainActivity.this));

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
    void centerBanner() {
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
    void showBannerDialog() {

        String[] strings;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Strips surrounding spaces, such as the padding added by centerBanner, so the editor
        // starts from the bare text.
        trimBanner();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.edit_banner, (ViewGroup) findViewById(R.id.edbanner));
        EditText edit = layout.findViewById(R.id.ed_banner );

        // define input filters for the text
        edit.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(15)});
        edit.setText(bannerText);
        strings = getResources().getStringArray(R.array.btn_alert);
        builder.setTitle(getText(R.string.dash_text).toString());
        builder.setView(layout);
        builder.setNegativeButton(strings[0], new NoOpDialogListener(this));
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
        EditText edit = layout.findViewById(R.id.ed_info);
        String string   = "";
        String title;

        // When infoSourceIndex is above 0 the editor shows description under the ecuInfo title.
        // Otherwise it shows commandText under mapName. CRLF line ends become LF for editing, and
        // a null text shows as empty.
        edit.setText(((infoSourceIndex > 0) ? description : commandText) != null
                ? string = (infoSourceIndex > 0) ? description.replaceAll("\r\n", "\n")
                : commandText.replaceAll("\r\n", "\n") : string);
        string  = "\r\n";
        String[] strings = getResources().getStringArray(R.array.btn_alert);
        title = (infoSourceIndex > 0) ? ecuInfo : mapName;
        // A null name leaves a line break as the title.
        builder.setTitle((title == null) ? string : title);
        builder.setView(layout);
        builder.setNegativeButton(strings[0], new NoOpDialogListener(this));
        builder.setPositiveButton(strings[1], new InfoOkListener(this, edit));
        builder.setIcon(R.drawable.info);

        // show dialog
        builder.create();
        builder.show();
    }


	// Activity's global variable declaration
	// ------------------------------------------------------------------
	static boolean debugLogging;
	public static int readSize;
	public static int bufferSize;
	static TableData dataTables;
	static boolean[] enabledChannels;
	static boolean[] selectedChannels;
	public static int bannerLevel;
	public static byte[] dataBuffer;
	public static int ecuFamilyC;
	public static int ecuFamilyD;
	public static int ecuFamilyE;
	public static int[] paramIsBoolean;
	public static int[] paramScale;
	public static int[] paramMin;
	public static int[] paramMax;
	public static int[] paramValue;
	public static int[] paramDefaults;
	static String[] parameterNames;
	static boolean cancelRequested = false;
	public static boolean eraseRequested = false;
	public static boolean checksumOk = true;
	private static boolean headerChanged = false;
	private static boolean dataChanged = false;
	private static boolean loadPending = false;
	private long pressTime;
	private MenuItem glossaryItem;
	private MenuItem readItem;
	private MenuItem connectItem;

	float progressScale;
	private byte[] mapHeader;
	private byte[] cachedBlock;

	// Shows the channel flags of the active bank. The second bank starts at index 6, so
	// enabledChannels needs at least offset plus selectedChannels.length entries.
	void showDevicesDialog() {
		int offset;
		if (ByteSearch.secondBank) {
			offset = 6;
		} else {
			offset = 0;
		}
		// Copy the active bank's flags into the dialog selection
		System.arraycopy(enabledChannels, offset, selectedChannels, 0, selectedChannels.length);
		String[] buttons = getResources().getStringArray(com.ixtario.R.array.btn_alert);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getText(com.ixtario.R.string.devices).toString());
		builder.setMultiChoiceItems(deviceNames, selectedChannels, new SpeedChoiceListener(this));
		builder.setCancelable(true);
		// Gets the same offset that was used for the copy above.
		builder.setPositiveButton(buttons[1], new DevicesOkListener(this, offset));
		builder.setNegativeButton(buttons[0], new NoOpDialogListener(this));
		// Only one neutral button fits, so the quickshifter option wins over the banner when both
		// levels are set.
		if (qshiftLevel > 0) {
			builder.setNeutralButton(getText(com.ixtario.R.string.qshift).toString(), new QshiftListener(this));
		} else if (bannerLevel > 0) {
			builder.setNeutralButton(getText(com.ixtario.R.string.banner).toString(), new BannerListener(this));
		}
		builder.create();
		builder.show();
	}

	// Builds one seek bar per parameter, up to four. With no names nothing is shown; with five or
	// more the four-bar layout is used and the rest are left out.
	private void parametersDialog() {
		if (toast != null) {
			toast.cancel();
		}
		int offset = ByteSearch.secondBank ? 6 : 0;
		// Each opening reloads the values from the active bank's defaults, so edits not confirmed
		// with OK are dropped.
		System.arraycopy(paramDefaults, offset, paramValue, 0, paramValue.length);
		int count = parameterNames.length;
		// Bit n set: parameter n may be changed
		int writable = TableData.writableMask;
		if (count >= 1) {
			int layoutId;
			int text0Id;
			int text2Id;
			int bar0Id;
			int bar2Id;
			int value0Id;
			int value2Id;
			int rootId;
			int text1Id;
			int text3Id;
			int bar1Id;
			int bar3Id;
			int value1Id;
			int value3Id;
			switch (count) {
			case 1:
				layoutId = com.ixtario.R.layout.seek_bar1;
				text0Id = com.ixtario.R.id.seekText10;
				text2Id = 0;
				bar0Id = com.ixtario.R.id.seekBar10;
				bar2Id = 0;
				value0Id = com.ixtario.R.id.seekValue10;
				value2Id = 0;
				rootId = com.ixtario.R.id.seek_one;
				text1Id = 0;
				text3Id = 0;
				bar1Id = 0;
				bar3Id = 0;
				value1Id = 0;
				value3Id = 0;
				break;
			case 2:
				layoutId = com.ixtario.R.layout.seek_bar2;
				text0Id = com.ixtario.R.id.seekText20;
				text2Id = 0;
				bar0Id = com.ixtario.R.id.seekBar20;
				bar2Id = 0;
				value0Id = com.ixtario.R.id.seekValue20;
				value2Id = 0;
				rootId = com.ixtario.R.id.seek_two;
				text1Id = com.ixtario.R.id.seekText21;
				text3Id = 0;
				bar1Id = com.ixtario.R.id.seekBar21;
				bar3Id = 0;
				value1Id = com.ixtario.R.id.seekValue21;
				value3Id = 0;
				break;
			case 3:
				layoutId = com.ixtario.R.layout.seek_bar3;
				text0Id = com.ixtario.R.id.seekText30;
				text2Id = com.ixtario.R.id.seekText32;
				bar0Id = com.ixtario.R.id.seekBar30;
				bar2Id = com.ixtario.R.id.seekBar32;
				value0Id = com.ixtario.R.id.seekValue30;
				value2Id = com.ixtario.R.id.seekValue32;
				rootId = com.ixtario.R.id.seek_three;
				text1Id = com.ixtario.R.id.seekText31;
				text3Id = 0;
				bar1Id = com.ixtario.R.id.seekBar31;
				bar3Id = 0;
				value1Id = com.ixtario.R.id.seekValue31;
				value3Id = 0;
				break;
			default:
				layoutId = com.ixtario.R.layout.seek_bar4;
				text0Id = com.ixtario.R.id.seekText40;
				text2Id = com.ixtario.R.id.seekText42;
				bar0Id = com.ixtario.R.id.seekBar40;
				bar2Id = com.ixtario.R.id.seekBar42;
				value0Id = com.ixtario.R.id.seekValue40;
				value2Id = com.ixtario.R.id.seekValue42;
				rootId = com.ixtario.R.id.seek_four;
				text1Id = com.ixtario.R.id.seekText41;
				text3Id = com.ixtario.R.id.seekText43;
				bar1Id = com.ixtario.R.id.seekBar41;
				bar3Id = com.ixtario.R.id.seekBar43;
				value1Id = com.ixtario.R.id.seekValue41;
				value3Id = com.ixtario.R.id.seekValue43;
				break;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View view = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(layoutId, (ViewGroup) findViewById(rootId));
			String title = getText(com.ixtario.R.string.parameters).toString();
			String devices = getText(com.ixtario.R.string.devices).toString();
			builder.setTitle(title);
			builder.setView(view);
			((TextView) view.findViewById(text0Id)).setText(parameterNames[0]);
			boolean decimal;
			// A flag of 1 shows the value in tenths, e.g. a stored 125 reads "12.5"; otherwise it
			// is shown as a whole number.
			if (paramIsBoolean[0] == 1) {
				decimal = true;
			} else {
				decimal = false;
			}
			TextView valueView = view.findViewById(value0Id);
			valueView.setText(String.format(decimal ? "%.1f" : "%.0f", (float) paramValue[0] / (decimal ? 10 : 1)));
			SeekBar bar = view.findViewById(bar0Id);
			// The bar counts steps of paramScale from paramMin: min 0, max 100 and scale 5 give 20
			// steps, and a value of 35 sits at step 7. paramScale must not be 0.
			bar.setMax((paramMax[0] - paramMin[0]) / paramScale[0]);
			bar.setProgress((paramValue[0] - paramMin[0]) / paramScale[0]);
			// Bits 0 to 3 of the mask enable the first to fourth bar.
			bar.setEnabled((writable & 1) > 0);
			bar.setOnSeekBarChangeListener(new FirstSeekListener(this, valueView, decimal));
			if (count > 1) {
				((TextView) view.findViewById(text1Id)).setText(parameterNames[1]);
				boolean decimal1;
				if (paramIsBoolean[1] == 1) {
					decimal1 = true;
				} else {
					decimal1 = false;
				}
				TextView valueView1 = view.findViewById(value1Id);
				valueView1.setText(String.format(decimal1 ? "%.1f" : "%.0f", (float) paramValue[1] / (decimal1 ? 10 : 1)));
				SeekBar bar1 = view.findViewById(bar1Id);
				bar1.setMax((paramMax[1] - paramMin[1]) / paramScale[1]);
				bar1.setProgress((paramValue[1] - paramMin[1]) / paramScale[1]);
				bar1.setEnabled((writable & 2) > 0);
				bar1.setOnSeekBarChangeListener(new SecondSeekListener(this, valueView1, decimal1));
			}
			if (count > 2) {
				((TextView) view.findViewById(text2Id)).setText(parameterNames[2]);
				boolean decimal1;
				if (paramIsBoolean[2] == 1) {
					decimal1 = true;
				} else {
					decimal1 = false;
				}
				TextView valueView1 = view.findViewById(value2Id);
				valueView1.setText(String.format(decimal1 ? "%.1f" : "%.0f", (float) paramValue[2] / (decimal1 ? 10 : 1)));
				SeekBar bar1 = view.findViewById(bar2Id);
				bar1.setMax((paramMax[2] - paramMin[2]) / paramScale[2]);
				bar1.setProgress((paramValue[2] - paramMin[2]) / paramScale[2]);
				bar1.setEnabled((writable & 4) > 0);
				bar1.setOnSeekBarChangeListener(new ThirdSeekListener(this, valueView1, decimal1));
			}
			if (count > 3) {
				((TextView) view.findViewById(text3Id)).setText(parameterNames[3]);
				boolean decimal1;
				if (paramIsBoolean[3] == 1) {
					decimal1 = true;
				} else {
					decimal1 = false;
				}
				TextView valueView1 = view.findViewById(value3Id);
				valueView1.setText(String.format(decimal1 ? "%.1f" : "%.0f", (float) paramValue[3] / (decimal1 ? 10 : 1)));
				SeekBar bar1 = view.findViewById(bar3Id);
				bar1.setMax((paramMax[3] - paramMin[3]) / paramScale[3]);
				bar1.setProgress((paramValue[3] - paramMin[3]) / paramScale[3]);
				bar1.setEnabled((writable & 8) > 0);
				bar1.setOnSeekBarChangeListener(new FourthSeekListener(this, valueView1, decimal1));
			}
			// With no writable bit set the dialog is read-only and offers no OK button.
			if (writable > 0) {
				builder.setPositiveButton("OK", new ParametersOkListener(this));
			}
			builder.setNegativeButton("Cancel", new NoOpDialogListener(this));
			if (deviceNames != null) {
				builder.setNeutralButton(devices, new ParametersDevicesListener(this));
			}
			builder.create();
			builder.show();
		}
	}

	// Loads the option table for the detected ECU and derives the session flags, code letters,
	// group and frame length from its id.
	void applyDeviceMode() {
		boolean none = false;
		String bikeFamily = "";
		// Matches ids with bits 0x40 and 0x10 set and bits 8 to 15 clear, e.g. 0x53 and also 0x70.
		// The family then comes from characters 2 to 4 of mapName, which must be at least 5 long.
		if ((ecuId & 0xff50) == 80) {
			bikeFamily = mapName.substring(2, 5);
		} else if (ecuId < 80) {
			bikeFamily = String.valueOf(ByteSearch.modelCode);
		}
		String code = "";

		if (TableData.load(ecuId, bikeFamily)) {
			baseValue = 0;
			infoSourceIndex = 0;
			columnIndexMap = TableData.columnMap;
			FtdiModeControl.stepCount = 0;
			updateFuelFlags();
			configureChannel(baseValue);
			ByteSearch.reset();
			mapLoaded = true;
		} else {
			// Marks the ECU as unknown so the block below is skipped.
			ecuId = -1;
		}

		// & binds tighter than &&, so bikeFilter is compared only when not in auto mode and an id
		// is present.
		if (!autoMode & ecuId > 0 && bikeFilter.equals("")) {

			EcuSession.earlyEcu = ecuId < 16;
			boolean lowId = (ecuId < 5) | (ecuId == 7);
			boolean ecu3 = ecuId == 3;
			boolean ecu3Or4 = ecuId == 4 | ecu3;
			EcuSession.ecu3To4Or7 = ecuId == 7 | ecu3Or4;
			EcuSession.ecuRange8To12 = ecuId >= 8 & ecuId <= 12;
			// Matches 14 and 15.
			EcuSession.ecu14Or15 = (ecuId & 0xfffe) == 14;
			EcuSession.standardEcu = ecuId < 80 & !(EcuSession.ecuRange8To12 | EcuSession.ecu14Or15);
			EcuSession.ecuGroup70h = (ecuId & 0xfff0) == 112;

			// Each of these masks matches a run of four ids, e.g. 180 to 183.
			EcuSession.ecuGroupB4h = (ecuId & 0xfffc) == 180;
			EcuSession.ecuGroupB8h = (ecuId & 0xfffc) == 184;
			EcuSession.ecuGroupBCh = (ecuId & 0xfffc) == 188;
			EcuSession.ecuGroup50hOr400h = (ecuId & 0xff50) == 80
					| (ecuId & 0xfff0) == 1024;

			EcuSession.ecuGroup48h = (ecuId & 0xfff8) == 72;
			EcuSession.ecuGroup40h = (ecuId & 0xff78) == 64;
			EcuSession.ecuGroup46h = (ecuId & 0xff4e) == 70;
			EcuSession.ecuGroup28h = (ecuId & 0xff28) == 40;
			EcuSession.ecuHas3000hBits = (ecuId & 0x3000) > 0;
			EcuSession.ecuGroup1000h = (ecuId & 0xfe00) == 4096;
			EcuSession.ecuGroup1200h = (ecuId & 0xff00) == 4608;
			EcuSession.ecuGroup1400h = (ecuId & 0xff00) == 5120;
			EcuSession.ecuGroup1800h = (ecuId & 0xff00) == 6144;
			EcuSession.ecuGroup1A00h = (ecuId & 0xff00) == 6656;
			EcuSession.ecuGroup20A0h = (ecuId & 0xfff0) == 8352;
			EcuSession.ecuGroup2080h = (ecuId & 0xfff0) == 8320;
			EcuSession.ecuGroup2180h = (ecuId & 0xfff0) == 8576;
			EcuSession.ecuGroup2100h = (ecuId & 0xfff0) == 8448;
			// Also true for the 0x2180 group, whose high byte is 0x21.
			EcuSession.ecuGroup2000h = (ecuId & 0xff00) == 8192 | EcuSession.ecuGroup2180h;

			EcuSession.ecuGroup800h = (ecuId & 0xff00) == 2048;
			EcuSession.extraMode = false;

			// Parameters depend on the ECU type
			if (EcuSession.earlyEcu) {
				// For example id 3 gives "Aa12345PWQR", id 9 gives "Aa12345PWvf" and id 14 gives
				// "Aa12345PQvf".
				ecuCodes = "Aa12345P" + (EcuSession.ecuRange8To12 | EcuSession.ecu3To4Or7 ? "W" + (EcuSession.ecu3To4Or7 ? "QR" : "") : "Q")
						+ (!lowId ? "vf" : "");
				currentGroup = 10;

			} else if (ecuId < 80) {
				String suffixT = EcuSession.ecuGroup40h ? "T" : "";
				String suffixE = EcuSession.ecuGroup28h ? "E" : code;
				ecuCodes = EcuSession.ecuGroup46h ? "A567TSPQRUVWXZvfLS"
						: EcuSession.ecuGroup48h ? "AF68DHPUXD" + "v" : "AF568S9GPQUVXZvfLS" + suffixT + suffixE;
				currentGroup = 0;

			} else if (ecuId < 200) {
				ecuCodes = "A56" + (EcuSession.ecuGroupB8h | EcuSession.ecuGroupB4h | EcuSession.ecuGroupBCh ? "37MGNX" : EcuSession.ecuGroup70h ? "37MpGNX" : "");
				currentGroup = 20;
			} else if (EcuSession.ecuHas3000hBits) {
				ecuCodes = "A3B567PZvi";
				currentGroup = 40;
			} else if (EcuSession.ecuGroup800h) {
				ecuCodes = "A";
				currentGroup = 50;
			} else {
				ecuCodes = "A";
				currentGroup = 0;
			}

			int length;
			if ((ecuId & 0xff30) == 32 | EcuSession.ecuGroup46h | EcuSession.ecu3To4Or7) {
				length = 140;
			} else {
				// none is never set, so this is just the mask comparison.
				boolean group40h = (ecuId & 0xff50) == 64 ? true : none;
				length = EcuSession.ecuGroup70h | group40h ? 100 : 120;
			}
			frameLength = length;

			// Change the parameters for the ECU type
			applyGroup(currentGroup);
			brand = EcuSession.brandName(true);
			updateMenu();
		}
	}

	// Starts a fresh connection with no ECU identified. K-Line sends the first request at once;
	// other links only set startPending.
	void startConnection() {
		ecuId = -1;
		updateBikeIcon();
		eraseRequested = true;
		EcuSession.startPending = false;
		// Block size per link type: 128 for the wide-block ECUs, 48 on K-Line, 32 otherwise.
		ByteSearch.blockSize = EcuSession.wideBlockEcu | EcuSession.wideBlockVariant ? 128 : EcuSession.kLine ? 48 : 32;
		EcuSession.blockSize = bufferSize;
		EcuSession.completed = false;

		if (!ByteSearch.connect()) {
			showAlert(null, null,
					ftdiControl.getErrorMessage(EcuResultCode.ERR_FAILED), 0, 2, 2, 14);
			EcuSession.setMode(EcuMode.MODE_NULL);
		} else if (EcuSession.kLine)
			EcuSession.sendRequest(null, 0, readSize);		// K-Line
		else EcuSession.startPending = true;
	}

	// Puts back the block saved by prepareReadback, including the 256 bytes before start. Nothing
	// happens after an erase run, which leaves cachedBlock null.
	private void restoreBuffer() {
		if (cachedBlock != null) {
			// The layout low byte gives the start in 4 KiB units, e.g. 0x08 gives 0x8000; an
			// unchanged short-checksum map was cached from 32 KiB further on, as prepareReadback
			// skips.
			int start = ((TableData.layoutTable[(int) (DataTables.entries[ByteSearch.selectedIndex * 8 + 1] * 48L)] & 0xff) << 12)
					+ (EcuSession.shortChecksum ? 32768 : 0);

			for (int i = 0; i < cachedBlock.length; i++)
				ByteSearch.memory[i + start - 256] = cachedBlock[i];
		}
	}

	/**
	 * Read data from source
	 */
	private void prepareReadback() {
		// The region is always erased with autoSync, the 0x800 group or skipCompare; otherwise
		// only when the stored checksum or the four header bytes at offset 20 differ.
		boolean canStart = true;
		int skip;
		if (autoSync | EcuSession.ecuGroup800h | EcuSession.skipCompare) {
			eraseRequested = true;
			skip = 0;
		} else if (EcuSession.shortChecksum) {
			eraseRequested = ByteSearch.checksum(mapHeader, 20, 2, null) != ByteSearch.storedChecksum;
			// An unchanged short-checksum map skips the first 32 KiB (32768 bytes) of the region.
			skip = eraseRequested ? 0 : 32768;
		} else {
			eraseRequested = readLittleEndian(mapHeader, 20, 4) != readLittleEndian(ByteSearch.header, 20, 4);
			skip = 0;
		}

		// Outside auto sync a differing map means the ECU must be identified again.
		if (!autoSync & eraseRequested) {
			ecuId = -1;
			updateBikeIcon();
		}

		ByteSearch.blockSize = EcuSession.canBus ? 128 : 32;
		EcuSession.blockSize = bufferSize;
		EcuSession.completed = false;

		// Cleared first so restoreBuffer does not reuse a block from an earlier run.
		cachedBlock = null;
		// Entries hold 8 values per index; value 1 times 48 selects the layout word and value 4
		// goes to prepare.
		int layout = TableData.layoutTable[(int) (DataTables.entries[ByteSearch.selectedIndex * 8 + 1] * 48L)];
		int start = ((layout & 0xff) << 12) + skip;
		// Example: layout 0x40020 gives writeBlock 0x40000 (262144) and an erase length of 262144
		// - 131072 = 131072 bytes. Blocks below 128 KiB are raised to 131072.
		int writeBlock = 0x1ff000 & layout;
		if (writeBlock < 131072) {
			writeBlock = 131072;
		}
		ByteSearch.prepare((int) DataTables.entries[ByteSearch.selectedIndex * 8 + 4], start, eraseRequested);

		if (eraseRequested) {
			ByteSearch.dataLength = writeBlock - ((layout & 0xf0) << 12);
			canStart = ByteSearch.erase(writeBlock, false);
		} else {
			// Cache the block so it can be restored later
			cachedBlock = new byte[ByteSearch.dataLength + 256];
			// The cache holds dataLength bytes plus the 256 bytes before start, so start must be
			// at least 256.
			for (int i = 0; i < cachedBlock.length; i++)
				cachedBlock[i] = ByteSearch.memory[i + start - 256];
		}

		// CAN and 0x3000 ECUs start through startPending; the others send the first request here,
		// and only when the erase succeeded.
		if (EcuSession.canBus | EcuSession.ecuHas3000hBits)
			EcuSession.startPending = canStart;
		else if (canStart)
			EcuSession.sendRequest(null, 0, readSize);
	}

	// Auto sync never reports unsaved work.
	private boolean hasPendingWork() {
		boolean modified = ByteSearch.isModified() | headerChanged;
		boolean pending = dataChanged | modified;
		return !autoSync & pending;
	}

	// Writes the command text and, when valid, the info block to exportFile. Change flags are
	// cleared only after a successful write; on any exception they stay set and an alert is shown.
	private void saveDumpFile() {
		OutputStream fos = null;

		try {
			int i1 = 0;
			clearDumpHeaders();

			updateFlags(false);

			byte[] dataBuffer;
			// The info block is used only when its first byte is positive and it has exactly
			// bufferOffset (12292) bytes.
			if (MainActivity.dataBuffer[0] > 0 && MainActivity.dataBuffer.length == bufferOffset) {
				dataBuffer = MainActivity.dataBuffer;
				// Store the ECU info text in the file layout
				if ((ecuInfo != null) && (ecuInfo.length() > 0)) {
					// Up to 256 characters go to bytes 11776 to 12031; each char keeps only its
					// low 8 bits.
					for (int i2 = 0; i2 < ecuInfo.length() && i2 < 256; i2++)
						dataBuffer[bufferOffset + i2 - 516] = (byte) ecuInfo.charAt(i2);
				}

				// Store the description text in the file layout
				if ((description != null) && (description.length() > 0)) {
					// The description goes to bytes 12032 to 12287, leaving the last four bytes
					// untouched.
					for (; i1 < description.length() && i1 < 256; i1++)
						dataBuffer[bufferOffset + i1 - 260] = (byte) description.charAt(i1);
				}
			} else {
				dataBuffer = null;
			}
			byte[] bytes = ByteSearch.encode(new StringBuilder(commandText), dataBuffer);
			fos = new BufferedOutputStream(new FileOutputStream(exportFile));
			fos.write(bytes);
			fos.flush();

			dataChanged = false;
			headerChanged = false;
			lastSavedPath = exportFile.toString();
			deriveMapName();

			ByteSearch.refresh();
		}

		catch (Exception e) {
			showAlert(null, null,
					e.getMessage().toString(), 0, 2, 2, 0);

		} finally {
			if (fos != null)
				try {
					fos.close();
				} catch (IOException e) {
					if (debugLogging)
						Log.e("MainActivity", Log.getStackTraceString(e));
				}
		}
	}

	// Writes a raw memory image whose size follows bits 0x3000 of ecuId; ByteSearch.memory must
	// hold at least that many bytes.
	private void saveBufferToFile() {
		OutputStream fos = null;
		int n = ecuId & 0x3000;
		int code = EcuSession.parseCode(mapName, 0) >> 16;

		// Without those bits, a checksum-enabled map takes its size from imageSizes[0] in 4 KiB
		// units, e.g. 0x40000 gives 64 units, 262144 bytes. If that is also 0, an empty file is
		// written.
		if (checksumEnabled && n == 0)
			n = ByteSearch.imageSizes[0] >> 12;
		int size;
		if (n < 4096) {
			size = n * 4096;
		} else {
			// Larger images need their bank loaded before copying: 0x2000 gives 655360 bytes,
			// 0x1000 and 0x3000 give 327680.
			ByteSearch.loadBank(code);
			if (n == 8192) {
				size = 655360;
			} else {
				size = 327680;
			}
		}
		byte[] buffer = new byte[size];
		System.arraycopy(ByteSearch.memory, 0, buffer, 0, size);

		try {
			fos = new BufferedOutputStream(
					new FileOutputStream(exportFile));
			fos.write(buffer);
			fos.flush();

		} catch (IOException e) {
			showAlert(null, null,
					e.getMessage().toString(), 0, 2, 2, 0);
		} finally {
			if (fos != null)
				try {
					fos.close();
				} catch (IOException e) {
					if (debugLogging)
						Log.e("MainActivity", Log.getStackTraceString(e));
				}
		}
	}

	// Runs before saving. With 12292 bytes the loop stops at the record at 11712, so it never
	// reaches the text fields from 11776 on.
	private void clearDumpHeaders() {
		if (checksumOk) {
			// Clear the last six bytes of every 12-byte record
			for (int i = 0; i < dataBuffer.length - 576; i += 12) {
				dataBuffer[i + 6] = 0;
				dataBuffer[i + 7] = 0;
				dataBuffer[i + 8] = 0;
				dataBuffer[i + 9] = 0;
				dataBuffer[i + 10] = 0;
				dataBuffer[i + 11] = 0;
			}
		}
	}
	static boolean connectionLost;
	public static int dataValue;
	public static boolean hasExtendedRange;
	public static int layoutVariant;
	public static boolean eraseConfirmed;
	public static String calibrationId;
	public static String ecuName;
	public static boolean errorDialogOpen = false;
	public static int rowCursor = 0; // Row cursor for fuel table or option
	public static int cursorLimit = 0;
	public static int colorMask = 0;
	public static byte[] txBuffer = new byte[1];
	public static byte[] rxBuffer = new byte[1];
	private static boolean menuReady = false;
	private MenuItem mapItem;
	private MenuItem testItem;
	private MenuItem fglobalItem;
	Dialog progressDialog;
	Animation fadeAnimation;
	ErrorListAdapter errorAdapter;
	boolean restartPending = false;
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
		if (TableData.packedIndex > 0) {
			switch (key) {
			case 9:
				cursorLimit = 0;
				idx = TableData.packedIndex % 100;
				break;
			case 10:
				cursorLimit = checksumOk ? 0 : 4;
				idx = TableData.packedIndex % 100;
				rowCursor = cursorLimit != 0 ? 1 : 0;
				break;
			case 11:
				cursorLimit = 0;
				idx = TableData.packedIndex % 100;
				rowCursor = 0;
				break;
			case 12:
				cursorLimit = checksumOk ? 0 : 4;
				idx = TableData.packedIndex % 100;
				rowCursor = cursorLimit != 0 ? 1 : 0;
				break;
			case 13:
				cursorLimit = checksumOk ? 0 : 2;
				idx = TableData.packedIndex % 100;
				rowCursor = cursorLimit != 0 ? 2 : 0;
				break;
			case 14:
				cursorLimit = checksumOk ? 0 : 6;
				idx = TableData.packedIndex % 100;
				rowCursor = cursorLimit != 0 ? 3 : 0;
				break;
			case 19:
			case 20:
			case 21:
			case 22:
				cursorLimit = 0;
				idx = TableData.packedIndex / 100 % 100; // Extract second index
				break;
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
				cursorLimit = 0;
				idx = TableData.packedIndex / 100 % 100; // Extract second index
				break;
			case 83:
			case 84:
			case 85:
			case 86:
				cursorLimit = 0;
				idx = TableData.packedIndex / 10000; // Extract upper digits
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
		dialog.setTitle(getText(R.string.menu_trim).toString());
		boolean[] itemSelected = { TableData.trimFlags[0] == 1,
				TableData.trimFlags[1] == 1 };
		final CharSequence[] book = { TableData.names[0], TableData.names[1] };
		String[] btnName = getResources().getStringArray(R.array.btn_alert);
		// The same itemSelected array goes to both listeners, so the save button sees the ticks
		// made in the list.
		dialog.setMultiChoiceItems(book, itemSelected,
				new TrimChoiceListener(this, itemSelected));
		dialog.setPositiveButton(btnName[1], new TrimSaveListener(this,
				itemSelected));
		dialog.setNegativeButton(btnName[0], new NoOpDialogListener(this));

		activeDialog = dialog.create();
		activeDialog.show();
	}

	private void showLogListDialog() {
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
		dialog.setTitle(getText(R.string.log_list).toString());

		dialog.setMultiChoiceItems(listItem, itemSelected,
				new SpeedChoiceListener(this));

		dialog.setCancelable(true);
		dialog.setPositiveButton(btnName[1], new LogSaveListener(this,
				subItems, logId, logFlag, itemSelected));
		dialog.setNegativeButton(btnName[0], new NoOpDialogListener(this));
		dialog.create().show();
	}

	private void updateModeViews() {
		boolean visible = mode == 0;
		boolean sensors = mode == 3;
		// EcuFrameParser sends the live values to the page displayMode names.
		displayMode = mode;

		colorMask = 65535;
		getActionBar().setTitle(getText(R.string.app_name).toString());

		tableView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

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
		// The new page takes the group's gauge faces or sensor cells; TPMS on the dashboard its own.
		applyGroup(tpmsMode && mode == 1 ? 1000 : currentGroup);
		refreshStatus();

		frameParser.onSpeedUpdate(0.0F, false);
		statusBar.setTitle(info, !displayFlag, tpmsMode);
		gaugeRpm.setSpeedDisplay(0, false, mode == 1 & gpsEnabled);
		gaugeRpm.setState(deviceState, mode == 1 && !autoMode);
		sensorView.setState(deviceState, !autoMode);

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

		RelativeLayout.LayoutParams meterParams = new RelativeLayout.LayoutParams(
				rpmSize, rpmSize);
		meterParams.addRule(RelativeLayout.CENTER_VERTICAL);
		meterParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		left = 5 + spaceMarginMax;
		meterParams.setMargins(left, 5, 5, 5); // Distance from left
		gaugeMeter.setLayoutParams(meterParams);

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
			gaugeRpm.displayValue = kMax; // Set max
			gaugeRpm.setTargetsActive(false, true);
			new Thread(new SplashDelayRunnable(this)).start();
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
		dialog.setTitle(getText(R.string.error_codes).toString());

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

		ListView lv = view.findViewById(R.id.list_error);
		errorAdapter = new ErrorListAdapter(this, errorCodes);
		lv.setAdapter(errorAdapter);
		lv.setOnItemClickListener(new ErrorItemClickListener(this));

		// An empty list gets a single placeholder row and no erase button. The erase button
		// appears only for real codes and only while displayFlag is set.
		if (errorCodes.isEmpty()) {
			errorCodes.add(new ErrorItem(null, "----", getText(R.string.no_error).toString()));
		} else {
			if (displayFlag) {
				String text = getText(R.string.erase).toString();
				dialog.setPositiveButton(text, new EraseClickListener(this));
			}
		}

		String text = getText(R.string.close).toString();
		// Alert dialog button
		dialog.setNegativeButton(text, new NoOpDialogListener(this));

		// The placeholder is added after the adapter is built, so the adapter is told about the
		// change here.
		errorAdapter.notifyDataSetChanged();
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
				// The text must run at least three characters past the 'v', as in "v4.3".
				if (ver.length() > verOffset + 2) { // Must have at least
													// vx.x or similar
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
		pasteAvailable = false;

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
			channelCode = TableData.extendedBase ? 4886 : 4885;
			calibrationId = axisNames[1];
			ecuName = "";
			levelCode = "1";
			extras = true;
			break;

		case 22:
			subtype = TableData.extendedBase ? 10 : 1;
			channelCode = TableData.extendedBase ? 4886 : 5654;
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
		MapTableView.xAxis = TableData.axisInfo[index * 3];
		MapTableView.yAxis = TableData.axisInfo[index * 3 + 1];
		MapTableView.zAxis = TableData.axisInfo[index * 3 + 2];

		if (infoSourceIndex == 0) { // If full list get description from here
			MapTableView.chartTitle = TableData.names[baseValue];
		} else {
			// With a sub-list open and the adjustment off, type 32 (channelCode 8224) takes its
			// title from ftrim_name at rowCursor. Class 176 ECUs use the second block of four
			// names.
			int ee = (ecuId & 0xfff0) == 176 ? 4 : 0;
			String[] tpAdjust = getResources().getStringArray(
					R.array.ftrim_name);
			if (checksumOk || channelCode != 8224)
				MapTableView.chartTitle = TableData.names[infoSourceIndex];
			else
				MapTableView.chartTitle = tpAdjust[ee + rowCursor];
		}
		byteSearch.setup(levelCode, channelTypes[index],
				subtype, ecuId);

		// The buffers are only reallocated when the length changes, so calls with the same length
		// keep the existing arrays. They are checked after byteSearch.setup and read the
		// CsvExporter lengths at that point.
		if (txBuffer.length != MapTableView.txLength) {
			txBuffer = new byte[MapTableView.txLength];
		}
		if (rxBuffer.length != MapTableView.rxLength) {
			rxBuffer = new byte[MapTableView.rxLength];
		}
		if (cachedPlot != null) {
			int plotId = (int) cachedPlot[0];
			int plotType = (int) cachedPlot[1];
			// A cached plot only counts when its id equals cycleCount * 10 + subIndex, for example
			// 3 and 2 give 32.
			boolean samePlot = plotId == cycleCount * 10 + TableData.subIndex;
			pasteAvailable = isInRange(plotType) & samePlot;
		}
		hasExtras = extras;
		// updateMenu runs again so the menu reflects hasExtras and pasteAvailable as set above.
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
	private String number;
	int savedVersionCode;
	public int ilogMode;

	// Returns the rebuilt tune image, or null when the file is short, unreadable, unrecognised or
	// fails a structure check.
	private byte[] readTuneFile(String tuneFile, boolean uri) {
		int byteTotalsRead = 0;
		int fileLength = 0;
		byte[] pcmData = null;
		boolean vcReset;
		statusText = "";
		byte[] mpbuffer = null;
		int msize = 0, packetLen = 0;
		InputStream in = null;
		try {
			File fileReader = new File(tuneFile);
			fileLength = (int) fileReader.length();
			pcmData = new byte[fileLength];
			in = new BufferedInputStream(new FileInputStream(fileReader));
			int sl = 0, bytesRead = 0, tlen = in.available();
			byte[] msbuffer = pcmData;
			// Reads in chunks of at most 8192 bytes until available() reports nothing left; the
			// byte total is then compared with the file length to catch a short read.
			while (tlen > 0) {
				sl = in.read(msbuffer, byteTotalsRead, bytesRead = Math.min(tlen, 8192));
				tlen = in.available();
				byteTotalsRead += sl;
			}
			vcReset = byteTotalsRead != fileLength;
		} catch (IOException e) {
			if (verbose)
				Log.e("MainActivity", Log.getStackTraceString(e));
			vcReset = true;
		} finally {
			if (in != null) {
				try {
					in.close();
					vcReset = byteTotalsRead != fileLength;
				} catch (IOException e) {
					if (verbose)
						Log.e("MainActivity", Log.getStackTraceString(e));
					vcReset = true;
				}
			}
		}
		// Only a complete read is parsed; otherwise mpbuffer stays null and null is returned.
		if (!vcReset) {
			boolean pconv;
			// A 0x100000-byte image with checksums on takes the keyed path: three bytes from
			// 131079 before the end and two from 131074 before the end go into b at 0x13..0x17.
			if (checksumEnabled && fileLength == 0x100000) {
				byte[] b = new byte[28];
				System.arraycopy(pcmData, fileLength - 131079, b, 0x13, 3);
				System.arraycopy(pcmData, fileLength - 131074, b, 0x16, 2);
				// Three zero bytes there mean the values are taken from extractPayload instead.
				if (((b[0x13]) | (b[0x14]) | (b[0x15])) == 0) {
					System.arraycopy(extractPayload(pcmData), 0, b, 0x13, 3);
				}
				int addr = TuneCodec.lookupIndex(b, 0x14, 3, TuneCodec.tuneKey);
				// A failed key lookup rejects the whole file.
				if (addr < 0)
					return null;
				int paddr = ((b[0x13] & 0xff) << 16) | ((b[0x14] & 0xff) << 8);
				pcmData = TuneCodec.convertKeyedImage(pcmData, String.format("%x", (b[0x15] & 0xff) | paddr), addr, -2,
						TuneCodec.tuneKey);
				pconv = true;
				if (pcmData != null)
					fileLength = pcmData.length;
			} else if (((readLittleEndian(pcmData, 0, 4) == 0x020000faL && fileLength == 0x050000))
					| ((readLittleEndian(pcmData, 0, 4) & ~0xf0000L) == 0x4b2000faL
							&& ((fileLength == 0x0d0000) | (fileLength == 0x0a0000)))) {
				// Reached for header 0x020000fa with length 0x50000, or a header matching
				// 0x4b2000fa with bits 16-19 ignored and length 0xd0000 or 0xa0000. Mode is 2 when
				// the 16-bit word at 0x160 is 0xb7b7, else 1 for images above 0x50000, else 0.
				pcmData = TuneCodec.convertImage(pcmData,
						readLittleEndian(pcmData, 0x160, 2) == 0xb7b7L ? 2 : ((fileLength > 0x50000) ? 1 : 0));
				pconv = true;
				if (pcmData != null)
					fileLength = pcmData.length;
			} else {
				pconv = false;
			}
			String mapName;
			String commandText;
			// recognised tune image: header, name, block table and the blocks themselves
			if (pcmData != null && (readLittleEndian(pcmData, 0, 4) & ~0x1fL) == 0x18041360L) {
				// Converted images skip decode; all others are decoded in place before parsing.
				if (!pconv)
					TuneCodec.decode(pcmData, false);
				// Name length is the 16-bit word at 0x1c and the name starts at 0x1e; the two-byte
				// marker must sit at nameLen + 31, the block count at nameLen + 33 and the 8-byte
				// block table at nameLen + 34.
				int nameLen = (int) readLittleEndian(pcmData, 0x1c, 2);
				if (readLittleEndian(pcmData, nameLen + 31, 2) != 0x6f66)
					return null;
				if (pcmData[0] == 0x67)
					mapName = String.format("%x",
							(pcmData[19] & 0xff) << 16 | (pcmData[12] & 0xff) << 8 | (pcmData[13] & 0xff));
				else if (pcmData[0] == 0x64) {
					int ms = TuneCodec.lookupIndex(pcmData, 0x14, -1, null);
					// Map types 8 to 12 inclusive use bytes 11..13 as is; others go through
					// mapCode.
					if (ms <= 0xc & ms >= 8)
						mapName = String.format("%06x", (pcmData[11] & 0xff) << 16 | (pcmData[12] & 0xff) << 8
								| (pcmData[13] & 0xff));
					else {
						mapName = String.format("%x", TuneCodec.mapCode(
								(pcmData[11] & 0xff) << 16 | (pcmData[12] & 0xff) << 8 | (pcmData[13] & 0xff)));
						// A mapCode result of 0 falls back to bytes 19..21.
						if (mapName.equals("0"))
							mapName = String.format("%x", (pcmData[19] & 0xff) << 16 | (pcmData[20] & 0xff) << 8
									| (pcmData[21] & 0xff));
					}
				} else {
					mapName = TuneCodec.readString(pcmData, 4, 0x10, true, false);
				}
				commandText = TuneCodec.readString(pcmData, 0x1e, nameLen, true, false);
				if (nameLen + 33 >= pcmData.length)
					return null;
				// The count is a signed byte, so counts above 127 read as negative and are
				// rejected.
				byte blockCount = pcmData[nameLen + 33];
				if (blockCount < 0)
					return null;
				// Summed as long so large 32-bit block lengths cannot overflow. Each length is
				// read from bytes 4..7 of its table entry; -1 means the table runs past the data.
				long totalSize = blockCount * 8 + 38;
				for (int n = 0; n < blockCount; n++) {
					long blockLen = readLittleEndian(pcmData, n * 8 + nameLen + 38, 4);
					if (blockLen < 0)
						return null;
					totalSize += blockLen;
				}
				// Example: nameLen 10, one block of 100 bytes gives totalSize 146, so the source
				// needs at least 160 bytes.
				if (nameLen + 4L + totalSize > pcmData.length)
					return null;
				msize = (int) totalSize;
				// The output drops the name and four header bytes, so source offset nameLen + 34
				// lands at output offset 30; msize + packetLen is where the trailer starts in the
				// source.
				packetLen = nameLen + 4;
				mpbuffer = new byte[msize];
				System.arraycopy(pcmData, 0, mpbuffer, 0, 0x1c);
				// Byte 0x1d of the output is never written and stays zero.
				mpbuffer[0x1c] = blockCount;
				int tableLen = mpbuffer[0x1c] * 8;
				System.arraycopy(pcmData, nameLen + 34, mpbuffer, 30, tableLen);
				int cmdLen = 30 + tableLen;
				System.arraycopy(pcmData, nameLen + 34 + tableLen, mpbuffer, cmdLen, msize - cmdLen);
			} else {
				pcmData = null;
				mapName = "";
				mpbuffer = null;
				commandText = "";
			}
			if (pcmData != null) {
				// Only the uri path replaces the shared tune state; otherwise just the status text
				// changes.
				if (uri) {
					description = null;
					ecuInfo = null;
					gaugeIndex = 0;
					statusText = "";
					MainActivity.mapName = mapName;
					this.commandText = commandText;
					logEnabled = false;
					boostActive = false;
					dataBuffer = new byte[bufferOffset];
					// The trailer is copied only when all 12292 bytes are present; otherwise
					// dataBuffer stays zero and ecuInfo and description stay null.
					if (pcmData != null && (fileLength - msize - packetLen) >= bufferOffset)
						System.arraycopy(pcmData, msize + packetLen, dataBuffer, 0, bufferOffset);
					updateFlags(true);
					if (dataBuffer[0] > 0) {
						// Both strings are 256 bytes, ending 260 and 4 bytes before the end of the
						// trailer.
						ecuInfo = TuneCodec.readString(dataBuffer, bufferOffset - 516, 256, true, true);
						description = TuneCodec.readString(dataBuffer, bufferOffset - 260, 256, true, true);
					}
					if (pcmData[0] == 'u') {
						int bb = TuneCodec.parseCode(mapName);
						// parseCode result: low 16 bits are the gauge index, the rest the byte
						// offset.
						gaugeIndex = 0xffff & bb;
						TuneCodec.byteOffset = bb >> 16;
						columnOffset = 0;
					}
				} else
					statusText = " ... " + mapName;
			}
		}
		return mpbuffer;
	}

	// Reads count bytes with the byte at pos least significant: bytes 34 12 give 0x1234. Returns
	// -1 for null, widths other than 2, 4 or 8, or a range past the end; an 8-byte value with the
	// top bit set is also negative.
	public static long readLittleEndian(byte[] bs, int pos, int count) {
		if (bs == null)
			return -1;
		if (!(count == 2 || count == 4 || count == 8) || pos + count > bs.length)
			return -1;
		long v = 0;
		for (int i = count - 1; i >= 0; i--)
			v = (v << 8) + (bs[pos + i] & 0xff);
		return v;
	}

	private void hideKeyboard() {
		try {
			InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
			// getCurrentFocus() is null when no view has focus; the resulting exception is caught.
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception ex) {
			if (verbose) {
				Log.e("MainActivity", Log.getStackTraceString(ex));
			}
		}
	}

	private void applyFlag(boolean sflag) {
		connectedFlag = sflag;
		dismissDialogs();
		showLogDialog();
	}

	private boolean isInRange(int modelYear) {
		int pkg = 0x3F & modelYear;
		// Uses the low 6 bits of modelYear. Example: channelCode 0x0512 accepts 5 through 18.
		return (channelCode & 0xff) >= pkg & channelCode >> 8 <= pkg;
	}

	private void loadPreferences() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		bikeNames = appContext.getResources().getStringArray(R.array.ecu);
		int lightness = 0, logger = 0, miles = 0, gps = 0;
		int[] sp = new int[5];
		int[] cellBits = new int[5];
		mode = 1;
		savedVersionCode = 0;
		ilogMode = -1;
		ecuType = -1;
		lastRomFile = "";
		bikeFilter = "";
		protocol = -1;
		commandDelay = 10;
		brand = "0";
		ftdiMode = 0;
		swipeMode = 0;
		usbMode = 0;
		String lastBluetoothDevice = null;
		int lun = 0;
		int ltpms = 0;
		try {
			mode = sharedPreferences.getInt("Mode", 1);
			lightness = sharedPreferences.getInt("Graphic", 0);
			savedVersionCode = sharedPreferences.getInt("Version", 0);
			lastRomFile = sharedPreferences.getString("lastTune", "");
			ecuType = sharedPreferences.getInt("ECU", -1);
			protocol = sharedPreferences.getInt("Protocol", -1);
			commandDelay = sharedPreferences.getInt("Delay", 10);
			brand = sharedPreferences.getString("Brand", "0");
			ftdiMode = sharedPreferences.getInt("FTDI", 0);
			ilogMode = sharedPreferences.getInt("ILOG", -1);
			logger = sharedPreferences.getInt("LOG", 0);
			miles = sharedPreferences.getInt("MILES", 0);
			lun = sharedPreferences.getInt("UNIT", 0);
			gps = sharedPreferences.getInt("GPS", 0);
			ltpms = sharedPreferences.getInt("TPMS", 0);
			swipeMode = sharedPreferences.getInt("Swipe", 0);
			usbMode = sharedPreferences.getInt("USB", 0);
			lastBluetoothDevice = sharedPreferences.getString("LastBtDevice", null);
			bikeFilter = sharedPreferences.getString("BIKE", "");
			ecuCodes = sharedPreferences.getString("MASK", "A");
			sp[0] = sharedPreferences.getInt("SENS0", 0);
			sp[1] = sharedPreferences.getInt("SENS1", 0);
			sp[2] = sharedPreferences.getInt("SENS2", 0);
			sp[3] = sharedPreferences.getInt("SENS3", 0);
			sp[4] = sharedPreferences.getInt("SENS4", 0);
			cellBits[0] = sharedPreferences.getInt("SENW0", 0);
			cellBits[1] = sharedPreferences.getInt("SENW1", 0);
			cellBits[2] = sharedPreferences.getInt("SENW2", 0);
			cellBits[3] = sharedPreferences.getInt("SENW3", 0);
			cellBits[4] = sharedPreferences.getInt("SENW4", 0);
			mapTableView.zoomLevel = sharedPreferences.getInt("Zoom", 1);
		} catch (Exception ex) {
			if (verbose) {
				Log.e("MainActivity", Log.getStackTraceString(ex));
			}
		}
		// Modes above 2 are kept only when displayFlag is set.
		if (mode > 2 && !displayFlag)
			mode = 1;

		EcuSession.ecuType = ecuType;
		TuneCodec.ecuVariant = (byte) (ecuType == 10 ? 2 : ecuType == 6 ? 1 : 0);
		parseEcuInfo();
		graphicMode = lightness == 1 ? true : false;
		gpsEnabled = gps == 1 ? true : false;
		tpmsMode = ltpms == 1 && mode == 1 && protocol == 1 && displayFlag;
		// Ones digit 1 selects miles, tens digit 1 the temperature unit: 11 sets both, 10 only
		// tempUnit.
		milesUnit = lun % 10 == 1;
		tempUnit = lun / 10 == 1;
		// The speed unit is one state: the hold (deviceState, MILES) follows the units menu's.
		speedUnit = deviceState = milesUnit ? 1 : 0;
		csvLogEnabled = logger == 1 && displayFlag;
		deviceAddress = lastBluetoothDevice;
		sensorNames = getResources().getStringArray(R.array.eSensor);
		
		// ensure sensor array is not just full of zeros
		int test = 0;
		for (int i = 0; i < sp.length; i++) {
			if (sp[i] != 0) {
				break;
			}
			test++;
		}
		if (test == sp.length) {
			// An all-zero selection falls back to value 7 in the last slot.
			sp[4] = 7;
		}
		
		test = 0;
		for (int i = 0; i < cellBits.length; i++) {
			if (cellBits[i] != 0) {
				break;
			}
			test++;
		}
		if (test == cellBits.length) {
			cellBits[4] = 7;
		}
		bitMasks = sp;
		cellBitsFiltered = cellBits;
		// An exception before MASK is read can leave ecuCodes null.
		if (ecuCodes == null) {
			ecuCodes = "A";
		}
	}

	// modeIn 0 to 5 picks the label; any other value leaves it blank.
	private void showProgressDialog(int modeIn) {
		progressDialog = new Dialog(this);
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setContentView(R.layout.progressdialog);
		progressDialog.setCancelable(false);
		bleedStartValue = 0;
		String cnt = "";
		switch (modeIn) {
		case 0:
			cnt = getText(R.string.read_progress).toString();
			break;
		case 1:
			cnt = getText(R.string.write_progress).toString();
			break;
		case 2:
			cnt = getText(R.string.erase_progress).toString();
			break;
		case 3:
			cnt = getText(R.string.upload_progress).toString();
			break;
		case 4:
			cnt = getText(R.string.program_progress).toString();
			break;
		case 5:
			cnt = getText(R.string.update_progress).toString();
			break;
		}

		((TextView) progressDialog.findViewById(R.id.tv1)).setText(cnt);
		percentView = progressDialog.findViewById(R.id.cur_pg_tv);
		percentView.setText("0 %");
		progressDialog.setOnKeyListener(new ProgressKeyListener(this));

		progressBar = progressDialog.findViewById(R.id.progress_bar);
		progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.green_progress));
		progressDialog.show();
	}

	static boolean verbose;
	static int usbMode;
	public static int gaugeIndex;
	public static int ecuType;
	public static int commandDelay;
	public static int bleedStartValue;
	private static String lastRomFile;
	public static boolean graphicMode = false;
	public static String statusText = "";
	
	/**
	 * Reads a data file and groups its records by channel, at most 12 channels.
	 * Consecutive duplicate values of channels 5, 16/17 and 18 are skipped.
	 * When connected, all records go unchanged into a single channel.
	 * Returns a single "Empty" or "Error" entry when nothing could be read.
	 * 
	 * @param path
	 * @return String[][]
	 */
	public static String[][] parseDataFile(String path) {
		int[] countBuffer = new int[12];
		logChannelNumbers = new int[12];
		int channelCount = 0;
		String last_record[] = { "", "", "", "" };
		FileInputStream fis = null;
		BufferedReader bufferedReader = null;
		logEcuVariant = "";
		String[][] channelRecords = null;
		try {
			fis = new FileInputStream(path);
			int b2s = (int) fis.getChannel().size();

			if (fis != null) {
				bufferedReader = new BufferedReader(new InputStreamReader(fis));
				// File size in bytes bounds the characters read, so the mark survives the whole
				// first pass and reset() can rewind for the second.
				bufferedReader.mark(b2s + 1);
				int[] indexBuffer = new int[100];
				boolean header = false;
				String indexString = "";
				int recordCount = 0;
				for (;;) {
					String sample = bufferedReader.readLine();
					if (sample == null)
						break;
					if (sample.length() > 9) {
						String prefix = sample.substring(0, 3);
						if (!header) {
							if (prefix.startsWith("PAR") && sample.indexOf("=") == 5) {
								// Expects "PAR" with '=' at index 5; index 6 is the device name
								// and index 8 == '1' sets logInMiles.
								logEcuVariant = sample.substring(6, 7);
								logInMiles = sample.substring(8, 9).equals("1");
							} else if (prefix.startsWith("0") && sample.indexOf(";") == 3) {
								header = true;
							}
						}
						if (header && (prefix.startsWith("0") && sample.indexOf(";") == 3)) {
							// Holds each distinct prefix as "005:", so its length / 4 is the
							// number of distinct channels.
							if (!indexString.contains(prefix + ":"))
								indexString = indexString + prefix + ":";

							int ind = Integer.parseInt(prefix);
							if (ind < indexBuffer.length) {
								indexBuffer[ind]++;
								recordCount++;
							}
						}
					}
				}
				for (int l = 0; l < logChannelNumbers.length; l++)
					logChannelNumbers[l] = -1;
				for (int l = 0, j = 0; l < indexBuffer.length; l++) {
					if (indexBuffer[l] > 0) {
						countBuffer[j] = indexBuffer[l];
						logChannelNumbers[j] = l;
						// Only the first 12 channels in ascending number get a slot.
						if (++j == 12)
							break;
					}
				}
				bufferedReader.reset();
				if (indexString.length() > 0) {
					if (connectedFlag)
						channelCount = 1;
					else
						channelCount = Math.min(indexString.length() / 4, 12);
				}
				channelRecords = new String[channelCount][];
				for (int i = 0; i < channelCount; i++)
					channelRecords[i] = new String[connectedFlag ? recordCount : countBuffer[i]];

				int[] recordCountBuffer = new int[channelCount];
				boolean dataStarted = false;
				int cdpc = 0;
				for (;;) {
					String sample = bufferedReader.readLine();
					if (sample == null)
						break;
					if (sample.length() > 9) {
						String prefix = sample.substring(0, 3);
						if (!dataStarted && (prefix.startsWith("0") && sample.indexOf(";") == 3))
							dataStarted = true;
						if (dataStarted && indexString.contains(prefix + ":")) {
							if (connectedFlag) {
								channelRecords[0][cdpc] = sample;
								// Connected mode keeps whole lines in one array and stops once it
								// is full.
								if (++cdpc == channelRecords[0].length)
									break;
								continue;
							}
							String record = sample.substring(4, sample.length());
							int sep = sample.indexOf(";");
							if (sep > 0 && sep < record.length()) {
								// The value is the text after the first ';' following the
								// 4-character prefix.
								String value = record.substring(record.indexOf(";") + 1, record.length());
								int ind = indexOf(logChannelNumbers, (short) Integer.parseInt(prefix));
								int channel = Integer.parseInt(prefix);
								if (ind >= 0) {
									switch (channel) {
									case 5:
										if (!last_record[0].equals(value)) {
											channelRecords[ind][recordCountBuffer[ind]] = record;
											last_record[0] = value;
											recordCountBuffer[ind]++;
										}
										break;
									case 16:
									case 17:
										// Channels 16 and 17 share one last value, so each is
										// compared with whichever of the two came last.
										if (!last_record[1].equals(value)) {
											channelRecords[ind][recordCountBuffer[ind]] = record;
											last_record[1] = value;
											recordCountBuffer[ind]++;
										}
										break;
									case 18:
										if (!last_record[2].equals(value)) {
											channelRecords[ind][recordCountBuffer[ind]] = record;
											last_record[2] = value;
											recordCountBuffer[ind]++;
										}
										break;
									default:
										channelRecords[ind][recordCountBuffer[ind]] = record;
										recordCountBuffer[ind]++;
									}
								}
							}
						}
					}
				}
			} else {
				bufferedReader = null;
				channelRecords = null;
				channelCount = 0;
			}
		} catch (Exception ex) {
			// Any exception, including a non-numeric prefix such as "0a1;", yields the "Error"
			// entry.
			channelCount = -1;
		}
		try {
			if (bufferedReader != null) {
				bufferedReader.close();
			}
			if (fis != null) {
				fis.close();
			}
		} catch (IOException ex) {
			if (verbose) {
				Log.e("MainActivity", Log.getStackTraceString(ex));
			}
		}
		if (channelCount == 0 | channelRecords == null)
			channelCount = 0;
		if (channelCount < 1) {
			channelRecords = new String[1][1];
			channelRecords[0][0] = channelCount == 0 ? "Empty" : "Error";
		}
		return channelRecords;
	}
	GpsTracker gpsTracker;
	public static int progressStep = 0;
	public static int progressDots = 0;
	boolean flagC = false;
	boolean flagD = false;
	private static boolean btEnabled = false;
	public static boolean progressRunning = false;
	public static long progressStart = 0;
	public static long progressEnd = 0;
	private static String lastMapName;
	static boolean tableEditActive = false;
	private static boolean gpsStateBackup;
	private Handler delayHandler;
	private boolean pendingFlag = false;
	static boolean bluetoothTimeoutPosted = false;
	private final Handler chatHandler = new MainHandler(this);
	private Runnable pollTask;

	public static void updateFlags(boolean z) {
		// With z set and a header of 2, bytes 6, 7, 10 and 11 of every 12-byte group are zeroed
		// before the scan, so those cells stop setting flags. The single & evaluates both sides,
		// so dataBuffer must be non-null even when z is false.
		if (MainActivity.dataBuffer[0] == 2 & z) {
			for (int j = 0; j < MainActivity.dataBuffer.length - 576; j += 12) {
				MainActivity.dataBuffer[j + 6] = 0;
				MainActivity.dataBuffer[j + 7] = 0;
				MainActivity.dataBuffer[j + 10] = 0;
				MainActivity.dataBuffer[j + 11] = 0;
			}
		}

		// rebuild the header flags from the non-zero cell pairs
		int number = 0;
		// Each two-byte cell at offset j+4 counts when either byte is non-zero. The cell index mod
		// 3 picks a byte of 0x6060602, so the first cell of each triple adds 0x02 and the other
		// two add 0x06. The final 576 bytes are never scanned.
		for (int j = 0; j < MainActivity.dataBuffer.length - 576; j += 2) {
			if ((MainActivity.dataBuffer[j + 4] | MainActivity.dataBuffer[j + 5]) != 0) {
				number |= (byte) ((0x6060602 >> (j / 2 % 3) * 8) & 0xff);
			}
		}
		// The old header's 0x04 bit must be read here, before the header byte is overwritten
		// below.
		if (z)
			MainActivity.checksumOk = (MainActivity.dataBuffer[0] & 4) == 0;
		if (MainActivity.checksumOk) {
			// Keeps only 0x02 of the bits built above, so a scan result of 0x06 becomes 0x02. When
			// the checksum is not OK, 0x04 is forced on whenever 0x02 is set.
			number &= 0x62;
		} else if ((number & 2) == 2) {
			number |= 4;
		}
		MainActivity.dataBuffer[0] = (byte) number;
	}

	private void savePreferences() {

		SharedPreferences.Editor preferenceEditor = PreferenceManager
				.getDefaultSharedPreferences(this).edit();

		// GPS is stored as off when the sender reports it unavailable, and it also stays off for
		// this session.
		if(!gpsTracker.gpsEnabled) gpsEnabled = false;
		
		int graphVar = MainActivity.graphicMode ? 1 : 0;

		int debugVar = csvLogEnabled ? 1 : 0;
		
		int milesVar = deviceState;
		
		int gpsVar = gpsEnabled ? 1 : 0;
		
		int tpmsVar = tpmsMode ? 1 : 0;
		
		// Units are packed in decimal: miles adds 1 and temperature adds 10, so both set stores
		// 11.
		int unitCode = (milesUnit == true ? 1 : 0) + (tempUnit == true ? 10 : 0);
		
		brand = EcuSession.getBrand(true);

		String bikeStr = "";
		// The last entry of bikeNames is never checked, and BIKE is stored as "" when no other
		// name contains bikeFilter.
		for (int j = 0; j < bikeNames.length - 1; j++) {
			if (bikeNames[j].contains(bikeFilter))
				bikeStr = bikeFilter;
		}

		preferenceEditor.putString("lastTune", lastSavedPath);
		preferenceEditor.putString("LastBtDevice", deviceAddress);
		preferenceEditor.putInt("Version", buildNumber);
		preferenceEditor.putInt("Mode", mode);
		preferenceEditor.putInt("Graphic", graphVar);
		preferenceEditor.putInt("ECU", ecuType);
		preferenceEditor.putInt("Protocol", protocol);
		preferenceEditor.putInt("Delay", commandDelay);
		preferenceEditor.putInt("FTDI", ftdiMode);
		preferenceEditor.putString("Brand", brand);
		preferenceEditor.putInt("ILOG", ilogMode);
		preferenceEditor.putInt("LOG", debugVar);
		// The MILES key holds deviceState, not milesUnit.
		preferenceEditor.putInt("MILES", milesVar);
		preferenceEditor.putInt("UNIT", unitCode);
		preferenceEditor.putInt("GPS", gpsVar);
		preferenceEditor.putInt("TPMS", tpmsVar);
		preferenceEditor.putInt("Swipe", swipeMode);
		preferenceEditor.putInt("USB", usbMode);
		preferenceEditor.putString("BIKE", bikeStr);
		preferenceEditor.putString("MASK", ecuCodes);
		// bitMasks and cellBitsFiltered need at least five entries each.
		if (bitMasks != null) {
			preferenceEditor.putInt("SENS0", bitMasks[0]);
			preferenceEditor.putInt("SENS1", bitMasks[1]);
			preferenceEditor.putInt("SENS2", bitMasks[2]);
			preferenceEditor.putInt("SENS3", bitMasks[3]);
			preferenceEditor.putInt("SENS4", bitMasks[4]);
		}
		if (cellBitsFiltered != null) {
			preferenceEditor.putInt("SENW0", cellBitsFiltered[0]);
			preferenceEditor.putInt("SENW1", cellBitsFiltered[1]);
			preferenceEditor.putInt("SENW2", cellBitsFiltered[2]);
			preferenceEditor.putInt("SENW3", cellBitsFiltered[3]);
			preferenceEditor.putInt("SENW4", cellBitsFiltered[4]);
		}

		preferenceEditor.apply();

	}

	private void initStorageFolder() {

		try {
			File dir = new File(Environment.getExternalStorageDirectory(),
					"IxtaRio");
			if (!dir.exists()) {
				dir.mkdirs();
			}

			if (lastSavedPath != null && lastSavedPath != "") {
				File file = new File(lastSavedPath);
				if (file.exists()) {
					loadTune(lastSavedPath);
					currentDir = file.getParentFile();
				}
			} else {
				lastSavedPath = null;
			}

		} catch (Exception e) {
			// Any failure, including in loadTune, clears the path so it is not reopened.
			lastSavedPath = null;
		}

	}

	private void openTableView() {
		int cellIndex = savedCellIndex;

		// Viewport width is 8 for multi-row tables and 10 for a single row.
		mapTableView.setViewport(0, 0, MapTableView.rowCount > 1 ? 8 : 10, false);

		if (cellIndex > 0 & busy)
			mapTableView.setSelection(cellIndex);

		Intent tableIntent = new Intent(this, TableActivity.class);
		startActivityForResult(tableIntent, 10);

	}

	private void checkFtdi(String s) {
		if (ftdiState == 0 && s != null && allowAllFlag && !resetRequested){
			String sText = getText(R.string.no_ftdi).toString();
			// Every colon in the message is replaced by the given text in parentheses.
			if (sText.contains(":")) sText = sText.replace(":", " (" + s + ")");
			showAlert(null, null, sText, 0, 20, 3,
					17);
		}
		else
		{
			bondRequested = true;
			connectBluetooth();			
		}
	}

	private void setupChat() {
		Log.d("MainActivity", "setupChat()");

		bluetoothService = new BluetoothService(this, chatHandler);

	}

	public static void startTimer(int delay) {
		MainActivity.progressEnd = System.currentTimeMillis() + delay;
		selectionPending = true;
	}

	private void loadTune(String path) {
		String sText = "";
		connectionLost = false;

		dismissDialogs();

		try {
			backupData = readTuneFile(path, true);
			// Negative ids are error codes: -4 passes silently and -3 to -1 show a message. Any
			// other value is accepted as the loaded map.
			ecuId = backupData == null ? -3 : ByteSearch.identifyMap(backupData);
			lastMapName = path;
			switch (ecuId) {

			case -4:
				break;
			case -3:
				sText = getText(R.string.unsupported_map).toString();
				break;
			case -2:
				sText = getText(R.string.unknown_file).toString();
				break;
			case -1:
				sText = getText(R.string.unknown_type).toString();
				break;
			default:
				busy = false;
				tableEditActive = false;
				// Only an accepted map updates lastSavedPath, so a failed load keeps the previous
				// path.
				lastSavedPath = lastMapName;
				deriveMapName();
				fileLoaded = true;
				break;
			}

			applyDeviceMode();
		} catch (Exception e) {
			lastSavedPath = null;
			ecuId = -1;
			sText = e.getMessage() != null ? e.getMessage() : e.toString();
		}

		firstRun = false;
		if (!firstRun & !connectionLost) {
			if (sText != "")
				showAlert(null, null, sText, 0, 2,
						2, 0);
			connectionLost = true;
		}
		updateBikeIcon();

	}

	private void startBackgroundTask() {
		new Thread(new BackgroundTask(this)).start();
		showProgressDialog(7);
	}

	public static void startProgress(int i) {

		progressStart = System.currentTimeMillis();
		progressDots = 10;
		// Example: i = 3000 gives one dot per 300 ms and an end 3250 ms after the start. An i
		// below 10 gives a step of 0, and updateProgressBar divides by it.
		progressEnd = progressStart + i + 250;
		progressStep = i / 10;
		progressRunning = true;

	}

	private void openTune(String path) {
		String sText = "";

		dismissDialogs();

		tableEditActive = false;
		statusText = "";

		if (path.equals(lastSavedPath))
			showAlert(null, null, null, R.string.same_file, 2,
					1, 0);
		else {

			// keep the current map's data as the previous one before comparing
			ByteSearch.previousMap = ByteSearch.currentMap;
			ByteSearch.previousId = ByteSearch.currentId;
			// Copies header bytes 0–15 onto 16–31, so mapHeader needs at least 32 bytes. The
			// snapshot is taken before the new file is read.
			System.arraycopy(ByteSearch.mapHeader, 0, ByteSearch.mapHeader, 16, 16);

			try {
				backupData = readTuneFile(path, false);

				// A null read counts as -3. Unlike loadTune, -4 here means a different map type
				// and is reported.
				switch (backupData != null ? ByteSearch.compareMap(backupData) : -3) {

				case -4:
					sText = getText(R.string.different_type).toString();
					break;
				case -3:
					sText = getText(R.string.unsupported_map).toString();
					break;
				case -2:
					sText = getText(R.string.unknown_file).toString();
					break;
				case -1:
					sText = getText(R.string.unknown_type).toString();
					break;
				default:
					break;
				}
			} catch (Exception e) {
				sText = e.getMessage() != null ? e.getMessage() : e.toString();
			}
			if (sText != "") {
				showAlert(null, null, sText, 0, 2,
						2, 0);
				statusText = "";
			}

			else {
				applyLoadedMap();
				tableEditActive = true;
			}

		}

		// Runs whether or not the new map was accepted.
		if (mode == 0 && infoSourceIndex == 0)
			configureChannel(baseValue);

	}

	public static void updateProgressBar(boolean b) {
		if (paddingView != null) {
			if (b)
				progressStep = 1000;
			int i = ((int) (System.currentTimeMillis() - progressStart))
					/ progressStep;
			// Dots left are 10 minus elapsed steps, e.g. 900 ms at 300 ms per step leaves 7, while
			// forced mode keeps all 10. The bar is redrawn only when this differs from
			// progressDots or when forced.
			int j = 10 - (b ? 0 : i);
			if (j != progressDots | b) {
				// filled part, then the rest of a 10-character bar
				StringBuilder sb = new StringBuilder();

				int k;
				for (k = 0; k < j; k++) {
					sb.append("¦");
				}

				// A negative count skips the first loop and draws ten of the second character.
				for (; k < 10; k++) {
					sb.append("¸");
				}

				paddingView.setText(sb.toString());
			}
		}
	}

	private void connectBluetooth() {

		if (bluetoothAdapter == null)
			showAlert(null, null, null, R.string.bt_not_available,
					2, 1, 0);
		else {

			// If BT is not on, request that it be enabled.
			btEnabled = bluetoothAdapter.isEnabled();
			btConnected = btEnabled;
			if (!btEnabled) {
				Intent enableIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableIntent, 3);
				// pollTask runs 15 s later whatever the user answers, and the flag records whether
				// the post succeeded.
				bluetoothTimeoutPosted = delayHandler
						.postDelayed(pollTask, 15000);

			}
			// Otherwise, setup the chat session
			else {
				// The service is created once and reused. A connection starts only when a bond was
				// requested.
				if (bluetoothService == null)
					setupChat();
				if (bondRequested)
					connectDevice();
			}

		}

	}

	private void checkPc3File(String s) {
		String sText = "";
		dismissDialogs();
		try {
			byte buffer[] = loadTuneFile(s);

			// A one-byte result is a status code, not tune data: 0xFF, 0xFE and 0 map to messages,
			// and any other single byte shows nothing.
			if (buffer.length == 1)
				switch (buffer[0] & 0xFF) {
				case 0xFF:
					sText = getText(R.string.file_error).toString();
					break;
				case 0xFE:
					sText = getText(R.string.pc3_not_compatible).toString();
					break;
				case 0:
					sText = getText(R.string.no_pc3).toString();
				default:
					;
				}
			else {
				sText = "";
			}

		} catch (Exception e) {
			sText = e.getMessage().toString();
		}

		if (sText != "")
			showAlert(null, null, sText, 0, 2, 2,
					0);
		updateMenu();
	}

	private void autoConnectDevice() {
		BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();

		logEntry(1, Integer.toString(pairedDevices.size()));
		logEntry(2, "'" + (deviceAddress == null ? "null" : deviceAddress)
				+ "'");
		// Stays true when the saved address is not among the bonded devices. False means a direct
		// connect was started.
		boolean success = true;

		if (pairedDevices.size() > 0 && deviceAddress != null)
			for (BluetoothDevice device : pairedDevices)
				if (deviceAddress.equals(device.getAddress())) {
					success = false;
					logEntry(3, "'" + device.getAddress() + "'");
					connectFromIntent(null);
					break;
				}
		// Without a match the device list opens, or before initialization location permission is
		// requested (request code 20).
		if (success)
			if (initialized) openDeviceList();
			else requestPermissions(
				      new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 20);
	}

	private void loadTable(String filePath) {
		// first line: column axis; following lines: row axis value and cells, last row first

		dismissDialogs();

		int j = 0;
		// Result code: 1 not finished, 0 every row complete, 2 malformed row or axis, 4 values out
		// of range.
		int k = 1;
		int columns = MapTableView.columnCount;
		int rows = MapTableView.rowCount;
		float[] headerValues = new float[columns];
		float[] rowValues = new float[rows];
		float temp3;
		String sText = "";
		FileInputStream is = null;
		BufferedReader br = null;

		try {

			is = new FileInputStream(filePath);
			if (is != null) {

				br = new BufferedReader(new InputStreamReader(is));
				String rl = br.readLine();
				if (rl != null) {
					// Commas are accepted as decimal separators. A trailing tab is added so the
					// last field is also closed by a tab, which the field loop relies on.
					rl = rl.replace(",", ".");
					if (!rl.endsWith("\t"))
						rl = rl.concat("\t");
				}

				while (rl.length() > 1 && rl.indexOf("\t") == 0) {
					rl = rl.substring(1, rl.length());
					temp3 = rl.indexOf("\t");
					if (temp3 > 0) {
						float tempc = Float.parseFloat(rl.substring(0,
								(int) temp3));
						// Scaled so the header compares with the column labels in the same units, e.g.
						// 2.5 becomes 25 when oneDecimal is set.
						headerValues[j] = tempc
								* (MapTableView.oneDecimal == true ? 10 : 1);
						rl = rl.substring((int) temp3, rl.length());
						j++;
						if (j > columns - 1)
							break;
					}
				}

				int i = -1;

				// The header must equal the column labels exactly, value for value. Otherwise k stays 1
				// and the file is rejected.
				for (i = 0; i < columns && headerValues[i] == MapTableView.columnLabels[i]; i++)
					;

				float[] cells = new float[columns * rows];

				if (i == columns) {

					// header row matches the column axis
					for (i = rows - 1; i >= 0; i--) {
						rl = br.readLine();
						if (rl != null) {
							rl = rl.replace(",", ".");
							if (!rl.endsWith("\t"))
								rl = rl.concat("\t");

							temp3 = rl.indexOf("\t");
							// Row labels go through Integer.parseInt, so a fractional label throws
							// and the file is rejected.
							rowValues[i] = Integer.parseInt(rl.substring(0,
									(int) temp3));
							rl = rl.substring((int) temp3, rl.length());
							temp3 = i * columns;
							j = 0;
							while (rl.length() > 1 && rl.indexOf("\t") == 0) {
								rl = rl.substring(1, rl.length());
								float tempb = rl.indexOf("\t");
								if (tempb > 0) {
									cells[(int) temp3 + j] = Float
											.parseFloat(rl.substring(0,
													(int) tempb));
									rl = rl.substring((int) tempb,
											rl.length());
									j++;

								}
							}

							// A row with a different cell count marks the table bad, and k then
							// stays 2 even if later rows are complete.
							if (j != columns)
								k = 2;

							// all rows read
							if (i == 0 && k == 1)
								k = 0;

						} else
							break;

					}

					for (i = 0; i < rows
							&& rowValues[i] == MapTableView.rowLabels[i]; i++)
						;
					if (i != rows)
						k = 2;

					if (k == 0) {

						if (isInRange(cells)) {
							// tableValues takes the new array itself, while baseTableValues
							// receives a copy and must hold at least columns × rows floats.
							tableValues = cells;
							System.arraycopy(cells, 0, baseTableValues, 0,
									cells.length);
							applyScaling();
							tableView.refresh();
						} else {
							k = 4; // values out of range
						}
					}

				}

			}

		} catch (Exception e) {
			sText = e.getMessage().toString();
		}

		try {
			if (br != null)
				br.close();

			if (is != null)
				is.close();

		} catch (IOException e) {
			if (debugLog)
				Log.e("MainActivity", Log.getStackTraceString(e));
		}

		// k is still 1 when parsing threw before the last row, so the table message replaces the
		// exception's text.
		if (k > 0)
			sText = k == 4 ? getText(R.string.incorrect_value).toString()
					: getText(R.string.bad_table).toString();

		if (sText != "")
			showAlert(null, null, sText, 0, 2,
					2, 0);
	}

	private void openDeviceList() {
		// Cleared so that only the device list's result sets a new address.
		deviceAddress = null;
		Intent serverIntent = new Intent(this, DeviceListActivity.class);
		startActivityForResult(serverIntent, 2);
	}

	private void checkSaveName(String name) {
		boolean b = false;
		// A null or empty name is saved as "no_name".
		if (name == null || name.equals(""))
			name = "no_name";
		exportFile = new File(currentDir + File.separator + name);
		if (exportFile.exists()) {
			// Overwrite is flagged only when dialogMode was 1. dialogMode then becomes 33, the
			// same code passed to the confirmation alert.
			b = dialogMode == 1;
			fileExists = true & b;
			if (fileExists)
				dialogMode = 33;
			showAlert(null, null, null, R.string.file_exist, 15,
					3, 33);
		} else
			saveBufferToFile();
	}

	public static int idEcu = -1;  
 
	private static boolean init = false;
	
	public static boolean verifyChk = true;
	private static boolean logging = false;
	String descript;
	/**
	 * Loads a tune file, checks its header against the ECU options and stores its map tables.
	 * Returns a one-byte status: -2 when the header was read but the file was not accepted,
	 * 1 when the data was read, -1 after a read error.
	 */
	private byte[] loadTuneFile(String modPath ) 
	{
		byte b[] = new byte[1];
		boolean eof = false;
		InputStream rom = null;
		descript = null;
		ecuInfo = null;
		try
		{
			File file = new File(modPath );
			int fSize = (int) file.length();
			byte[] buffer = new byte[fSize];
			rom = new BufferedInputStream(new FileInputStream(file));

			int total = 0;
			int iSize = rom.available();
			byte[] readBytes = new byte[32];
			
			rom.mark(32);
			while (iSize > 0 && total < 32) {
				int f = rom.read(readBytes, total, 32 - total);
				iSize = rom.available();
				total += f;
				eof = (iSize < 0) ? true : false;
			}
			
			if(eof){
				return b;
			}

			int idEnc = (int)readLittleEndian(readBytes, 0, 4);
			if((idEnc != 3) & (idEnc != 202) & (idEnc != 2)){
				return b;
			}
					
			int optionBytes = idEnc == 3 ? 28 : 4;
			int ucsId = (int)readLittleEndian(readBytes, optionBytes, 2);
			b[0] = -2;
			if( (ecuId & 0x3000) == 0 ){

				// mask option match
				boolean matchOption = false;
				int option[] = idEnc == 202 ? TableData.optionListA : TableData.optionList;

				//set option match
				int optionMask = idEnc == 202 ? TableData.optionMaskA : TableData.optionMask;
				for (int i = 0; i < option.length; i++) { 
					boolean optionAllowed = ((int)Math.pow(2, i) & optionMask ) != 0;
						if((ucsId == option[i]) & optionAllowed){ 
							matchOption = true; 
							break; 
						} 
				}

				if( !matchOption ){
					return b;
				}

			}else
			{
				if((idEnc == 202 ? TableData.optionMaskA : TableData.optionMask) != ucsId){ return b; }
				boolean y1 = (ecuId & 0xff80) == 0x2000;
				if( (y1 && (idEnc != 3)) || (!y1 && (idEnc == 3))){ return b; }
			}
			
			if(idEnc == 2){
				b[0] = 0x01;
					int remaining = (int) file.length();
					byte[] data = new byte[remaining];
					rom.reset();
					total = 0;
					while (iSize > 0 && remaining > 0) {
					int f = rom.read(data, total, remaining);
					iSize = rom.available();
					remaining -= f;
					total += f;
					eof = (iSize < 0) ? true : false;
					}
					if(eof){
						return b;
					}
						checkRange(data.length, 0, 66);
						int offset = (int)readLittleEndian(data, 16, 2);
						int headWarReg = data[21];
						int fuelLimitMap = data[22];
						int rowAxisPos = (int)readLittleEndian(data, 57 + 3, 2);
						int columnAxisPos = (int)readLittleEndian(data, 57 + 7, 2);
						int rowCount = axisLength(data, rowAxisPos);
						int columnCount = axisLength(data, columnAxisPos);
						short rowAxis[] = new short[rowCount];
						for (int i = 0; i < rowCount; i++) {
							rowAxis[i] = (short)readLittleEndian(data, rowAxisPos + ((2+i)*2),2);
						}
						short columnAxis[] = new short[columnCount];
						for (int i = 0; i < columnCount; i++) {
							columnAxis[i] = (short)readLittleEndian(data, columnAxisPos + ((2+i)*2),2);
						}

					int val = data[59] & 0xFF;
					
					if((val & 0xd0) != 0xd0 ){
						return b;
					}
						int datapos[] = findBlocks(data, 16577, rowAxisPos, 58, fuelLimitMap);
						if( datapos == null){
							return b;
						}
							int m = 0; int p = 0;
							for (int i = 0; i < datapos.length; i++) {
								if(m != datapos[i]){
									m = datapos[i];
									checkRange(data.length, m, rowCount * columnCount);
									float values[] = new float[rowCount * columnCount];
									for(int y = 0; y < rowCount; y++){
										for(int x = 0; x < columnCount; x++){
											int in = data[(x * rowCount) + m + y];
											values[ y * columnCount + x] =  (in & 0xff) - 100;
										}
									}
									TableStore.setTable(rowAxis, columnAxis, values, (p << 8) + 01);	
									p++;
								}
							}
							MainActivity.verifyChk = p == headWarReg ? false:true;
						
						datapos = findBlocks(data, 16833, rowAxisPos, 58, fuelLimitMap);
						if( datapos != null){
							m = datapos[0];
							checkRange(data.length, m, rowCount * columnCount);
							float values[] = new float[rowCount * columnCount];
							for(int y = 0; y < rowCount; y++){
								for(int x = 0; x < columnCount; x++){
									byte in = data[(x * rowCount) + m + y];
									values[ y * columnCount + x] =  (in - (in > 128 ? 256 : 0)) * 10;
								}
							}
							TableStore.setTable(rowAxis, columnAxis, values, 0x402);	

						}
						descript = EcuSession.readString(data, offset,256, true, false);
					
			}else if(idEnc == 3){
				b[0] = 0x01;
					int remaining = (int) file.length();
					byte[] data = new byte[remaining];
					rom.reset();
					total = 0;
					while (iSize > 0 && remaining > 0) {
					int f = rom.read(data, total, remaining);
					iSize = rom.available();
					remaining -= f;
					total += f;
					eof = (iSize < 0) ? true : false;
					}
					if(eof){
						return b;
					}
						checkRange(data.length, 0, 144);
						int offset = (int)readLittleEndian(data, 48, 2);
						int rowAxisPos = (int)readLittleEndian(data, 138, 2);
						int columnAxisPos = (int)readLittleEndian(data, 142, 2);
						int rowCount = axisLength(data, rowAxisPos);
						int columnCount = axisLength(data, columnAxisPos);
						short rowAxis[] = new short[rowCount];
						for (int i = 0; i < rowCount; i++) {
							rowAxis[i] = (short)readLittleEndian(data, rowAxisPos + ((2+i)*2),2);
						}
						short columnAxis[] = new short[columnCount];
						for (int i = 0; i < columnCount; i++) {
							columnAxis[i] = (short)readLittleEndian(data, columnAxisPos + ((2+i)*2),2);
						}

					int val = data[186 - 49] & 0xFF;
					
					if((val & 0xd0) != 0xd0 ){
						return b;
					}
						
						int datapos[] = findBlocks(data, 16577, rowAxisPos, 186 - 50, 1);
						if( datapos == null){
							return b;
						}
							int m = 0; int p = 0;
							for (int i = 0; i < datapos.length; i++) {
								if(m != datapos[i]){
									m = datapos[i];
									checkRange(data.length, m, rowCount * columnCount);
									float values[] = new float[rowCount * columnCount];
									for(int y = 0; y < columnCount; y++){
										for(int x = 0; x < rowCount; x++){
											int in = data[(y * rowCount) + m + x];
											values[(x * columnCount) + y] = (in & 0xff) - 100;
										}
									}
									TableStore.setTable(rowAxis, columnAxis, values, (p << 8) + 01);
									p++;
								}
							}
							MainActivity.verifyChk = p == 1 ? true:false;
						descript = EcuSession.readString(data, offset,256, true, false);
						
			}else{
				int size = 28;
				byte dataBuffer[] = new byte[size];
				iSize = rom.available();
				rom.reset();
				total = 0;
				while (iSize > 0 && size > 0) {
					int f = rom.read(dataBuffer, total, size);
					iSize = rom.available();
					total += f;
					size -= f;
					eof = (iSize < 0) ? true : false;
				}
				if(eof){
					return b;
				}
					int seqCount = (int)readLittleEndian(dataBuffer,10,2);
					int chunkSize = (int)readLittleEndian(dataBuffer,12,2);
					b[0] = 0x01;
					size = seqCount * 4 + chunkSize + 20;
					dataBuffer = new byte[size];
					total = 0;
					while (iSize > 0 && size > 0) {
						int f = rom.read(dataBuffer, total, size);
						iSize = rom.available();
						total += f;
						size -= f;
						eof = (iSize < 0) ? true : false;
					}
					if(eof){
						return b;
					}
					short rowAxis[] = new short[seqCount];
					for (int i = 0; i < seqCount; i++) {
						rowAxis[i] = (short)( readLittleEndian(dataBuffer, (chunkSize + (i*4)),2) * 10);
					}
					int dataLength = seqCount * 4;
					descript = EcuSession.readString(dataBuffer, 0, chunkSize, true, false);
					int m = (int)readLittleEndian(dataBuffer, chunkSize + dataLength, 2);
					int n = (int)readLittleEndian(dataBuffer, chunkSize + dataLength + 2, 2);
					if(m != 1){
						return b;
					}
						int xp = blockLength(n, seqCount, file.length());
						dataBuffer = new byte[xp];
						total = 0;
						while (iSize > 0 && xp > 0) {
							int f = rom.read(dataBuffer, total, xp);
							iSize = rom.available();
							total += f;
							xp -= f;
							eof = (iSize < 0) ? true : false;
						}
						if(eof){
							return b;
						}
							short columnAxis[] = new short[n];
							for (int i = 0; i < n; i++) {
								columnAxis[i] = (short)readLittleEndian(dataBuffer, i*4,2);
							}
							float values[] = new float[seqCount * n];
							for (int i = 0; i <  values.length; i++) {
								values[i] = (short)readLittleEndian(dataBuffer, (n+i)*4,2);
							}
							TableStore.setTable(rowAxis, columnAxis, values, m );
							MainActivity.verifyChk = true;
							// further tables follow, each behind a 20-byte header
							while(true){
								size = 20;
								dataBuffer = new byte[size];
								total = 0;
								while (iSize > 0 && size > 0) {
									int f = rom.read(dataBuffer, total, size);
									iSize = rom.available();
									total += f;
									size -= f;
									eof = (iSize < 0) ? true : false;
								}
								if(eof){
									return b;
								}
								m = (int)readLittleEndian(dataBuffer, 0,2); n = (int)readLittleEndian(dataBuffer, 2,2);
								
								if( (byte)m != 1 ){
									break;
								}
								MainActivity.verifyChk = false;
								xp = blockLength(n, seqCount, file.length());
								dataBuffer = new byte[xp];
								total = 0;
								while (iSize > 0 && xp > 0) {
									int f = rom.read(dataBuffer, total, xp);
									iSize = rom.available();
									total += f;
									xp -= f;
									eof = (iSize < 0) ? true : false;
								}
								if(eof){
									return b;
								}
									columnAxis = new short[n];
									for (int i = 0; i < n; i++) {
										columnAxis[i] = (short)readLittleEndian(dataBuffer, i*4,2);
									}
									values = new float[seqCount * n];
									for (int i = 0; i <  values.length; i++) {
										values[i] = (short)readLittleEndian(dataBuffer, (n+i)*4,2);
									}
									TableStore.setTable(rowAxis, columnAxis, values, m );
							}
				
			} 

			ecuInfo = file.getName();
			updateFlags(false);
			logging = dataBuffer[0] > 0 ? true:false;
			configureChannel(infoSourceIndex > 0 ? infoSourceIndex :baseValue);
		} catch (IOException e)
		{
			if(MainActivity.debug){ Log.e("MainActivity", Log.getStackTraceString(e)); }
			eof = true;
			b[0] = -1;
		}
		finally
		{
			if (rom != null)
			{
				try
				{
					rom.close();
					if(eof==true){ 
						b[0] = -1;
					}
				}
				catch (IOException ex)
				{
					if(MainActivity.debug){ Log.e("MainActivity", Log.getStackTraceString(ex)); }
				}
			}
		}
			return b;
	}

	private static void checkRange(int length, int offset, int count) throws IOException {
		if (offset < 0 || count < 0 || offset > length - count) {
			throw new IOException("Tune file data out of range");
		}
	}

	private static int axisLength(byte[] data, int pos) throws IOException {
		checkRange(data.length, pos, 1);
		int len = data[pos];
		if (len < 0) {
			throw new IOException("Tune file data out of range");
		}
		checkRange(data.length, pos, (len + 2) * 2);
		return len;
	}

	private static int blockLength(int n, int seqCount, long limit) throws IOException {
		long length = ((long) n * seqCount + n) * 4;
		if (length < 0 || length > limit) {
			throw new IOException("Tune file data out of range");
		}
		return (int) length;
	}


	public static Typeface tf;
	private static boolean sessionFlag = false;
	public static boolean bankChanged = false;
	public static boolean eraseInProgress = false;
	public static long eraseStartMillis = 0;
	public static long eraseDeadlineMillis = 0;
	private String[] testNames;
	private String[] resetNames;
	boolean pausedState;
	boolean resumedState;
	int displayIndex;
	String customInfoText;
	String customInfoTitle;
	private Button absNeutralButton;
	private Button absPositiveButton;
	boolean loggingActive = false;
	boolean scanActive = false;
	boolean exitRequested = false;
	private boolean stopped = false;
	int testIndex = 0;
	int resetIndex = 0;
	public static int wheelFlagsA;
	public static int wheelFlagsB;
	public static int wheelFlagsC;
	public static int wheelFlagsD;
	public static long statusNibbles;
	public static int flagBits;
	public static int pendingCount;
	public static int tpmsFlags;
	public static int tpmsDialogState;
	public static boolean exbvAdjusting;
	public static String frontWheelId;
	public static String rearWheelId;
	public static int tpsRaw;
	public static int tpsRawInverted;
	private static TextView absDtcLabel;
	private static TextView absDtcValue;
	private static TextView frontWheelLabel;
	private static TextView frontWheelValue;
	private static TextView rearWheelLabel;
	private static TextView detailView;
	private static TextView brakeSwitchLabel;
	private static TextView brakeSwitchValue;
	private static TextView absStateLabel;
	private static TextView absStateValue;
	static int coTrimBase;
	static int[] deviceTestCodes;
	static int[] deviceResetCodes;
	static int[] deviceResetNibbles;
	
	/** Lets the user pick the sensors shown for the given mode. */
	private void showSensorSelectDialog(int mode) {
		int count = 0;
		short[] sensorIds = sensorView.orderIndex;
		short[] defaultMask = sensorView.selectionOrder;
		short[] modeIds = null;
		if (mode == 1) {
			modeIds = sensorView.groupOneIds;
		} else if (mode == 5) {
			modeIds = sensorView.groupFiveIds;
		} else if (mode == 4) {
			modeIds = sensorView.groupFourIds;
		} else if (mode == 6) {
			modeIds = sensorView.groupSixIds;
		} else if (mode == 3) {
			modeIds = sensorView.groupThreeIds;
		} else {
			modeIds = sensorView.defaultIds;
		}

		// 0xFFF marks a sensor that is not available
		for (int i = 0; i < sensorNames.length; i++) {
			if( mode == 5 ) {
				if (modeIds[i] != 0xFFF) {
					count++;
				}
			} else {
				if( ecuCodes.contains(String.valueOf(sensorView.ecuTypes[i])) ) {
					if(modeIds[i] != 0xFFF) count++;
				}
			}
		}
		
		short[] shortSensors = new short[count];
		// This local array shadows the field. The field is reached as this.sensorNames.
		String[] sensorNames = new String[count];
		boolean[] selectionMask = new boolean[count];
		int idx = 0;
		
		for (int i = 0; i < this.sensorNames.length; i++) {
			if( mode == 5 ) {
				if (modeIds[i] != 0xFFF) {
					// In mode 5 each entry goes to the slot given by orderIndex, not to the next
					// free one. orderIndex values of the available sensors must therefore be
					// distinct and below count.
					idx = sensorIds[i];
					sensorNames[idx] = this.sensorNames[i];
					shortSensors[idx] = modeIds[i];
					idx++;
				}
			} else {
				if( ecuCodes.contains(String.valueOf(sensorView.ecuTypes[i])) ) {
					if(modeIds[i] != 0xFFF) {
						sensorNames[idx] = this.sensorNames[i];
						shortSensors[idx] = modeIds[i];
						idx++;
					}
				}
			}
		}
		
		idx = 0;
		for (int i = 0; i < defaultMask.length; i++) {
			if( mode == 5 ) {
				// In mode 5, selectionOrder values are 1-based list positions. Values outside
				// 1..count are ignored.
				if (defaultMask[i] > 0 && defaultMask[i] <= count) {
					selectionMask[defaultMask[i] - 1] = true;
				}
			} else {
				// Outside mode 5, idx follows the filtered position of entry i so its default flag
				// lands on the matching list row.
				if( ecuCodes.contains(String.valueOf(sensorView.ecuTypes[i])) ) {
					if(modeIds[i] != 0xFFF) idx++;
				}
				if (defaultMask[i] > 0 && ecuCodes.contains(String.valueOf(sensorView.ecuTypes[i])) && modeIds[i] != 0xFFF) {
					selectionMask[idx-1] = true;
				}
			}
		}

		final String[] actionNames = getResources().getStringArray(
				R.array.btn_alert);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getText(R.string.sensors).toString());
		builder.setMultiChoiceItems(sensorNames, selectionMask, new SensorChoiceListener(this, mode,
				shortSensors, selectionMask));
		builder.setCancelable(true);
		builder.setPositiveButton(actionNames[1], new SensorSelectOkListener(this, selectionMask));
		builder.setNegativeButton(actionNames[0], new NoOpDialogListener(this));
		builder.create().show();
	}

	protected void showTpmsSettings()
	{
		cancelCurrentDialog();
		tpmsDialogState = 0;
		boolean[] selectedItems = new boolean[3];
		CharSequence[] items = new CharSequence[3];
		items[0] = getText(R.string.enabled).toString();
		items[1] = getText(R.string.bar).toString();
		items[2] = getText(R.string.psi).toString();
		selectedItems[0] = tpmsEnabled;
		// flags is filled only on the first call, with the state the dialog opened with.
		if( flags == null ) flags = selectedItems.clone();
		EcuSession.tpmsStep = 0;
		final String[] btn_label = getResources().getStringArray(R.array.btn_alert);
      	AlertDialog.Builder builder = new AlertDialog.Builder(this);
  		builder.setTitle(getText(R.string.tpms).toString());
  		builder.setMultiChoiceItems(items, selectedItems, new TpmsChoiceListener(this, selectedItems));
  		builder.setIcon(R.drawable.tire);
  		builder.setCancelable(false);
  		builder.setPositiveButton(btn_label[1], new TpmsOkListener(this));
  		builder.setNeutralButton(getText(R.string.wheel_sensors).toString(), new TpmsWheelSensorsListener(this));
  		builder.setNegativeButton(btn_label[0], new TpmsCancelListener(this));
  		
  		this.activeDialog = builder.create();
		this.activeDialog.show();
		
      	// getButton returns the button only after show(). The wheel-sensor button is usable only
      	// while TPMS is on.
      	Button b = this.activeDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
      	
      	if( b != null ) {
        	b.setEnabled(tpmsEnabled);
      	}
	}
	
	public void showTpmsInfo() {
		cancelCurrentDialog();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View view = inflater.inflate(R.layout.info_tpms, (ViewGroup) findViewById(R.id.tpms_setting));
	    TextView tpms_state = view.findViewById(R.id.tpms_state);
	    TextView front_txt  = view.findViewById(R.id.front_txt);
	    TextView rear_txt = view.findViewById(R.id.rear_txt);
	    TextView front_id = view.findViewById(R.id.front_id);
	    TextView rear_id = view.findViewById(R.id.rear_id);
	    try {
	    	tpms_state.setText(tpmsEnabled ? getText(R.string.tpms_en).toString() : getText(R.string.tpms_di).toString());
	    	// Bit 0x10 means a front sensor id was reported, and bit 0x20 a rear one.
	    	if( (tpmsFlags & 0x10) == 0x10 )
	    	{
	    		front_txt.setText(getText(R.string.front_wheel).toString()+" :");
	    		front_id.setText(frontWheelId.toUpperCase());
	    	}
	    	if( (tpmsFlags & 0x20) == 0x20 ) 
	    	{
	    		rear_txt.setText(getText(R.string.rear_wheel).toString()+" :");
	    		rear_id.setText(rearWheelId.toUpperCase());
	    	}
	    }
	    catch( Exception e) {
	    	if(debugLogging) Log.e("MainActivity", Log.getStackTraceString(e));
	    }
	    // Cleared after each display, so ids appear again only once new bits are set.
	    tpmsFlags = 0;
	    builder.setTitle(getText(R.string.tpms).toString());
	    builder.setView(view);
	    builder.setIcon(R.drawable.tire);
	    builder.setCancelable(false);
	    builder.setNegativeButton(getText(R.string.close).toString(), new NoOpDialogListener(this));
	    this.activeDialog = builder.create();
	    this.activeDialog.show();
	    pendingState = 1;
	}

	private void setDisplayMode(int mode) {
		String[] settings = null;
		switch (mode) {
		case 1:
			// Each setting array holds five entries, one per gauge interface slot.
			settings = new String[] { "032", "032", "032", "012", "3711" };
			break;
		case 2:
			settings = new String[] { "512", "512", "012", "012", "3711" };
			break;
		case 3:
			settings = new String[] { "532", "532", "032", "012", "3711" };
			break;
		case 4:
		// Modes 4 to 8 pass null to setInterface.
		case 5:
		case 6:
		case 7:
		case 8:
			break;
		default:
			settings = new String[] { "012", "012", "012", "012", "3711" };
			break;
		}
		displayMode = mode;
		gaugeMeter.setInterface(settings);
		statusBar.setStatusFlags(MainActivity.mode, false, false, MainActivity.displayFlag, bluetoothPermission, true);
	}

	/**
	 * Switches GPS on or off; while GPS is on, the previous log state is saved and restored afterwards.
	 */
	void setGpsStatus(boolean on) {
		CharSequence status;

		if (on)
			status = getText(R.string.gps_status_on).toString();
		else
			status = getText(R.string.gps_status_off).toString();
		
		this.toast = Toast.makeText(this, status, Toast.LENGTH_LONG);
		this.toast.show();

		MainActivity.gpsEnabled = on;		
		if (on) {
			// A second "on" without an "off" in between stores the already-cleared state as the
			// backup.
			MainActivity.gpsStateBackup = MainActivity.csvLogEnabled;
			MainActivity.csvLogEnabled = false;
		} else {
			MainActivity.csvLogEnabled = MainActivity.gpsStateBackup;
		}
		statusBar.setLoopState(MainActivity.csvLogEnabled, false);
	}
	
		void showDtcDetail(int index)
		{
		    String name = ((ErrorItem)this.errorAdapter.getItem(index)).getTitle();
		    String detail = "";
		    // labels is indexed in step with the adapter rows. Rows past its end show the unknown
		    // text.
		    if( index < MainActivity.labels.length )
		    	detail = MainActivity.labels[index];
		    else
		    	detail = getText(R.string.unknown).toString();
		    	
		    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setTitle(name);
		    builder.setMessage(detail);
		    builder.setNegativeButton( getText(R.string.close).toString(), new NoOpDialogListener(this));
		    // Previous appears only after the first entry, and Next only before the last label.
		    if( index > 0 )
		    	builder.setNeutralButton( getText(R.string.previous).toString(), new DtcPreviousListener(this, index));
		    if( index < MainActivity.labels.length-1 )
		    	builder.setPositiveButton(getText(R.string.next).toString(), new DtcNextListener(this, index));
	    	builder.create();
		   	builder.show();
		}
		
		/** Selects the sensor bank at the given position.
		@param pos the bank position.
		  */
		private void selectSensorBank(int pos)
	    {
	    	pendingCount = 0;
	    	// The base always comes from the first four bank codes. pos 6 gives base bankCodes[2]
	    	// and bank bankCodes[6].
	    	EcuSession.currentBankBase = ecuSession.bankCodes[pos%4];
	    	EcuSession.currentBank = ecuSession.bankCodes[pos];
	    	bankChanged = true;
	    	selectionPending = false;
	    }
		
		public void refreshTrimDisplay()
		{
			// Clamped to the signed byte range -128..127 before the window base is derived from
			// it.
			if(coValue < -128) coValue = -128;
			else if(coValue > 127) coValue = 127;
			// Truncation toward zero picks a 32-step window base one step below the value. 48
			// gives 48/0.75 = 64, /32 = 2, so 2*32-32 = 32 and progress 16. -10 gives -0.42,
			// truncated to 0, so -32 and progress 22.
			coTrimBase = (int)(coValue/0.75f/32)*32 - 32;
			if(coTrimBase < -128) coTrimBase = -128;
			else if(coTrimBase > 64) coTrimBase = 64;
			if(trimCoValueView != null) trimCoValueView.setText(Integer.toString(coValue));
			if(trimCoSeekBar != null) {
				// Progress is the offset of coValue above the window base, shown on a 0..63
				// scale.
				trimCoSeekBar.setMax(63);
				trimCoSeekBar.setProgress(coValue - coTrimBase);
			}
		}
		
		
		public void loadTestNames() {
			int keys, len, result, n, ofs;
			int resetNamesRes = (EcuSession.sevenSmMode | EcuSession.sevenSmAltMode) ? R.array.reset_7SM
					: R.array.reset_devices;
			int testNamesRes = (EcuSession.sevenSmMode | EcuSession.sevenSmAltMode) ? R.array.test_7SM
					: R.array.test_devices;
			this.testNames = getResources().getStringArray(testNamesRes);
			this.resetNames = getResources().getStringArray(resetNamesRes);				
			deviceTestCodes = new int[0x18];
			deviceResetCodes = new int[0xC];
			deviceResetNibbles = new int[0xC];
			deviceTestNames = deviceResetNames = null;
			resetIndex = 0;
			testIndex = 0;
			ofs = 0;
			n = 0;
			// Bit 7 of testMask is kept only while btConnected or extendedMode is set.
			result = testMask & ( (MainActivity.btConnected || EcuSession.extendedMode ) ? 0xFF : 0x7F);
			keys = 0;
			// testCodes holds one block of 0x18 entries per ECU family, and keys is the block
			// start. Bit n of sensorMask selects entry n of that block.
			if( EcuSession.sevenSmMode | EcuSession.sevenSmAltMode ) keys = 0x60;
			else if(EcuSession.extendedMode) keys = 0x48;
			else if(EcuSession.fiMode) keys = 0x30;
			else if(EcuSession.basicMode) keys = 0x18;
			len = 0;
			n = 0;
			// 0xFF marks a test the ECU does not support
			for(ofs = 0; ofs < 0x18; ofs++)
			{
				// A test is listed only when its sensorMask bit is set and its code is not 0xFF.
				if((((sensorMask >> ofs)&0x1) > 0) && ecuSession.testCodes[ofs + keys] != 0xFF ) {
					len++;
				}
			}

			// With no matching tests, deviceTestNames stays null.
			if( len > 0 ) {
				deviceTestNames = new String[len];
				for(ofs = 0; ofs < 0x18; ofs++) {
					if( (((sensorMask >> ofs)&0x1) > 0) && ecuSession.testCodes[ofs + keys] != 0xFF)
					{
						deviceTestNames[n] = testNames[ofs];
						deviceTestCodes[n] = ecuSession.testCodes[ofs + keys];
						n++;
					}
				}
			}
			keys = 0;
			// resetCodes holds blocks of 12 entries, so these starts are 0x0C apart per family.
			if( EcuSession.sevenSmMode | EcuSession.sevenSmAltMode ) keys = 0x30;
			else if(EcuSession.extendedMode) keys = 0x24;
			else if(EcuSession.fiMode) keys = 0x18;
			else if(EcuSession.basicMode) keys = 0x0C;
			if(EcuSession.restrictedResets|EcuSession.limitedResets|EcuSession.reducedResets)
			{
				// These reset variants never offer bit 7.
				result &= 0x7F;
			}
			// Extra reset entries beyond the mask depend on the block: bit 9 for block 0 when
			// flagBits bit 0 is set, bit 8 for the extended block, bits 10 and 11 for the 7SM
			// block.
			if( keys == 0 && (flagBits&0x1) == 1) result |= 0x200;
			else if(keys == 0x24) result |= 0x100;
			else if(keys == 0x30) result |= 0xC00;
			
			len = 0;	
			for(ofs = 0; ofs < 0xC; ofs++) {
				if(((result >> ofs)&0x1) > 0) len++;
			}
			// With no set bits, deviceResetNames stays null. deviceResetNames, deviceResetCodes and
			// deviceResetNibbles share index n for one reset entry.
			if(len > 0)
			{
				deviceResetNames = new String[len];
				n = 0;
				for( ofs = 0; ofs < 0xC; ofs++)
				{
					if(((result >> ofs)&0x1) > 0) {
						deviceResetNames[n] = resetNames[ofs];
						deviceResetCodes[n] = ecuSession.resetCodes[ofs + keys];
						// Each reset bit has a 4-bit field in statusNibbles at bit position ofs*4.
						deviceResetNibbles[n] = (int) (statusNibbles >> (ofs*4))&0xF;
						n++;
					}
				}
			}
		}
		
		private void showMapInfoDialog(boolean isset)
		{
			String title;
			String checksumText = "";
			String noOemNote = "";
			String mapInfoText;
	        int dialogType = 1;
	        int len = 40;
	        if (isset)
	          dialogType = 3; 
	        if( isset ) {
	        	if (MainActivity.infoSourceIndex > 0) {
	        		mapInfoText = customInfoText;
	                title = customInfoTitle;
	                if (title == null) title = "\r\n";
	            } else {
	            	mapInfoText = commandText;
	                // Checksum seed is the high nibble of the first data byte shifted up by 12.
	                // 0x35 gives 0x30 << 12 = 0x30000.
	                int checksum = ByteSearch.computeChecksum((ByteSearch.typeBytes[0] & 0xF0) << 12, true);
	                // Formatted as at least four lower-case hex digits.
	                checksumText = String.format("%04x", Integer.valueOf(checksum));
	                String mapResultText;
	                // gaugeIndex 0 means no reference checksum, so no No-OEM mark is added.
	                if( (gaugeIndex != 0) && checksum != gaugeIndex )
	                {
	                    mapResultText = new StringBuilder(String.valueOf(mapName)).append(" *").toString();
	                    noOemNote = "\r\n* No-OEM";
	                } else {
	                	mapResultText = mapName;
	                }
	                title = new StringBuilder(String.valueOf(getText(R.string.map).toString())).append(" ").append(mapResultText).toString();
	            }
	        } else {
	        	String mapResultText = EcuSession.valueStrings[65];
	            // Group 0 keeps the default length of 40. An unlisted group gives length 0 and an
	            // empty text.
	            if (MainActivity.currentGroup != 0)
	            {
	            	if (MainActivity.currentGroup == 10 )
	            		len = 8;
	            	else if (EcuSession.uCodeMode )
	            		len = 80;
	            	else if (MainActivity.currentGroup == 40)
	            		len = 4096;
	            	else if (MainActivity.currentGroup == 60)
	            		len = 8192;
	            	else
	            		len = 0;
	       		}
	            mapInfoText = len > 0 ? ByteSearch.describe(mapResultText, len, 0) : "";
	            title = new StringBuilder(String.valueOf(getText(R.string.map).toString())).append(" ").append(mapResultText).toString();
	        }
	        
	        if (mapInfoText == null || mapInfoText.equals(""))
	            mapInfoText = new StringBuilder(String.valueOf(getText(R.string.noinfo).toString())).append("\r\n").toString();
	        // checksumText is set only on the built-in source path, so the checksum line is
	        // limited to that path.
	        if( isset && MainActivity.checksumEnabled && MainActivity.infoSourceIndex == 0) {
	        	showAlert( title, null, new StringBuilder(String.valueOf(mapInfoText)).append(noOemNote).append("\r\nChecksum : ").append(checksumText).toString(), 0, 5, dialogType, 21);
	        } else {
	        	showAlert(title, null, mapInfoText, 0, 5, dialogType, 0x15);
	        }
		}

      public void checkThrottlePosition()
      {
	    // A high throttle reading is checked first. The procedure starts only when neither limit
	    // is hit.
	    if( tpsRaw > 64 )
	    	showAlert(null, null, null, R.string.tps_high, 2, 1, 0);		//Throttle high
	    else if( tpsRawInverted < 192 )
	    	showAlert(null, null, null, R.string.tps_low, 2, 1, 0);		//Throttle low
	    else
	    	EcuSession.startThrottleProcedure();
     }

     public void cancelCurrentDialog() {
         if ( this.activeDialog != null)
         {
       	  this.activeDialog.cancel();
         }
      }

      public void cancelAltDialog() {
         if ( this.progressDialog != null)
         {
      	  this.progressDialog.cancel();
         }
      }
      
  	
  	public void showEraseErrorDialog()
   	{
     	   if( this.toast != null)
     		    this.toast.cancel();
     	   
           cancelCurrentDialog();
           AlertDialog.Builder builder = new AlertDialog.Builder(this);
           builder.setTitle( getText(R.string.error_codes).toString());
           boolean isError = EcuSession.uCodeMode | EcuSession.injectionMode | EcuSession.fiMode;
           builder.setIcon(EcuSession.absMode ? R.drawable.abs : (isError ? R.drawable.fi : R.drawable.mil));
           builder.setMessage(getText(R.string.erasing_error).toString());
           builder.setCancelable(false);
           builder.setNegativeButton(getText(R.string.cancel).toString(), new EraseCancelListener(this));
           this.activeDialog = builder.create();
           this.activeDialog.show();
           final Button cancelButton = this.activeDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
           // The cancel button starts disabled. The erase window ends 6000 ms after
           // eraseStartMillis; an erase still running then can be cancelled.
           if (cancelButton != null ) cancelButton.setEnabled(false);
           eraseStartMillis = System.currentTimeMillis();
           eraseDeadlineMillis = eraseStartMillis + 6000;
           eraseInProgress = true;
           commandHandler.postDelayed(new Runnable() {
               public void run() {
                   if (eraseInProgress && cancelButton != null) cancelButton.setEnabled(true);
               }
           }, eraseDeadlineMillis - eraseStartMillis);
   	}
     
 /** Normalizes a hexadecimal string.
 	Lower-case a..f become upper-case, and every character other than 0..9 and A..F is removed.

 	@param  hex a string to process.
 	@return the result.
 	*/
 	final String normalizeHexString(String hex)
     {
         int cursor = 0;
         String lowerHex = "abcdef";
         String upperHex = "ABCDEF";
         String hexDigits = "0123456789ABCDEF";

         // String.replace changes every occurrence, so each lower-case letter is fixed once for
         // the whole string.
         for (cursor = 0; cursor < hex.length(); cursor++)
         {
             String sub = hex.substring(cursor, cursor + 1);
             if (lowerHex.contains(sub))
             {
                 int pos = lowerHex.indexOf(sub);
                 sub = upperHex.substring(pos, pos + 1);
                 hex = hex.replace(sub.toLowerCase(), sub);
             }
         }
         for (cursor = 0; cursor < hex.length(); cursor++) {
             String sub = hex.substring(cursor, cursor + 1);
             if (!hexDigits.contains(sub))
             {
                 hex = hex.replace(sub, "");
                 // Every copy of the character is removed, so the cursor steps back to recheck the
                 // character that moved into this slot. "1a-2B z" becomes "1A2B". An empty string
                 // comes back empty, and null throws on length().
                 cursor--;
             }
         }
         return hex;
     }
	static int bleedCountdown;
	
	/**
	 * Data view for sensors
	 */
	static public int bleedStep;
	public static boolean testARunning;
	public static boolean testBRunning;
	public static boolean sendFlagD;
	
	/**
	 * Text view for messages in dialogs
	 */
	private static TextView testMsgView;
	private static TextView front;
	private static TextView brakeSwitch;
	private static TextView absSwitch;
	static boolean hideHighlight = false; 
	boolean flagF;
	View bottomView;
	private String savedText;
   
	private BluetoothAdapter mBluetoothAdapter = null;
	
	Runnable countdownRunnable;
	private Runnable waitRunnable;
		
	/**
	 * Display a wait screen during retrieval of data
	 */
	public void showWaitDialog() {
		testMsgView = null;
		testPaused = false;
		selectionPending = false;
		pendingOffset = 0;
		String wait_msg = appContext.getText(R.string.wait).toString();
		AlertDialog.Builder bldr = new AlertDialog.Builder(this);
		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = li.inflate(R.layout.testdialog, dialogParent);
		bldr.setView(v);
		bldr.setTitle(jobTitle);
		bldr.setIcon(R.drawable.tire);
		bldr.setMessage("\n" + wait_msg);
		bldr.setCancelable(false);

		testMsgView = v.findViewById(R.id.test_msg);
        testMsgView.setTypeface(typeface);
        // 500 ms Wait dialog delay
        waitHandler.removeCallbacks(waitRunnable);
		String cancel_label = getText(R.string.cancel).toString();
		bldr.setNegativeButton(cancel_label, new TestEndListener(this));
		activeDialog = bldr.create(); 
		new Thread(new DelayedUiRunnable(this)).start();
		waitHandler.postDelayed(waitRunnable, 500);
	}
	
	/**
	 * Display initial dialog of bleed process
	 */
	public void showBleedStartDialog() {
		cancelCurrentDialog();
		testMsgView = null;
		bleedRunning = true;
		testPaused = false;
		selectionPending = false;
		bleedStep = 0;

		bleedCountdown = 10;
		// A countdown left over from an earlier run is removed so two cannot tick at once.
		countdownHandler.removeCallbacks(countdownRunnable);
		LedBar.setAllLeds(2);
		String wait_msg = appContext.getText(R.string.bleed_start).toString();
		AlertDialog.Builder bldr = new AlertDialog.Builder(this);
		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = li.inflate(R.layout.testdialog, dialogParent);
		bldr.setView(v);
		bldr.setTitle(jobTitle);
		bldr.setIcon(R.drawable.abs);
		bldr.setMessage("\n" + wait_msg);
		bldr.setCancelable(false);
		testMsgView = v.findViewById(R.id.test_msg);
        testMsgView.setTypeface(typeface);
        testMsgView.setText(Integer.toString(bleedCountdown));
        countdownHandler.postDelayed(countdownRunnable, 1000);
		bldr.setNegativeButton(getText(R.string.cancel).toString(), new BleedStartListener(this));
		activeDialog = bldr.create(); 
		activeDialog.show();
	}

	/**
	 * Initiate sensors query
	 */
	public void beginTestSequence() {
		testARunning = true;
		pendingTestA = 1;
		sendRequest(2, 0);
		// Only this sequence starts a timer, of 10000 ms; beginAltTest sends the same request
		// without one.
		startTimer(10000);
	}
	
	
	public void beginAltTest() {
		testBRunning = true;
		pendingTestB = 1;
		sendRequest(2, 0);
	}
	
	/**
	 * TPMS data loss dialog
	 */
	public void showTpmsLost() {
		finishMode(false);
		setRunState(false, true, 0);

		// Mode 13 gives the TPMS title. btnInfo 3 adds both buttons and makes the dialog
		// cancelable.
		showAlert(null, null, null, R.string.lost_tpms, 13, 3, 24);
	}
    
	public void setGaugeValue(float value, int type) {
		// While a test is paused, all gauge updates are ignored, including stored values such as
		// coValue and dataValue.
		if (testPaused)
			return;
		
		switch (type) {
		case 1:
			if (testMsgView != null) {
				testMsgView.setText(String.format("%.2f", value) + " V");
			}

			break;
		case 2:
			if (testMsgView != null) {
				testMsgView.setText(Integer.toString((int) value) + " %");
			}
			
			break;
		case 3:
			if (testMsgView != null) {
				testMsgView.setText(Integer.toString((int) value));
			}
			
			break;
		case 4:
			// The raw value is in tenths: 123 is shown as "12.3".
			if (coValueView != null) {
				coValueView.setText(String.format("%.1f", value / 10));
			}

			break;
		case 5:
			if (iacvValueView != null) {
				iacvValueView.setText(Integer.toString((int)value));
			}

			break;
		case 6:
			if (ltftValueView != null) {
				ltftValueView.setText(String.format("%.1f", value / 10));
			}

			break;
		case 7:
			coValue = (int) value;
			refreshTrimDisplay();
			break;
		case 10:
			dataValue = (int)value;
			String steer_txt = Integer.toString((int)value);
			if (absDtcValue != null) {
				absDtcValue.setText(steer_txt);
			}

			if (absNeutralButton != null) {
				// The neutral button is enabled only for a positive value, while the positive
				// button is enabled for any value.
				absNeutralButton.setEnabled(value > 0);
			}
			if (absPositiveButton != null) {
				absPositiveButton.setEnabled(true);
			}
			break;
		case 11:
			String thr_txt = Integer.toString((int) value);
			if (front != null) {
				front.setText(thr_txt);
			}
			break;
		case 12:
			String save_txt = Integer.toString((int)value);
			if (detailView != null) {
				detailView.setText(save_txt);
			}
			break;
		case 13:
			if (brakeSwitch != null) {
				int color = Color.LTGRAY;
				// Any nonzero value colors the symbol; zero shows it light gray.
				if (value != 0) {
					int r = 12;
					int g = 192;
					int b = 64;
					color = Color.rgb(r, g, b);
				} 
				brakeSwitch.setTextColor(color);
				String brake_txt = "\u00ac";
				brakeSwitch.setText(brake_txt);
			}
			break;
		case 14:
			if (absSwitch != null) {
				int color = Color.LTGRAY;
				if (value != 0) {
					int r = 254;
					int g = 192;
					int b = 24;
					color = Color.rgb(r, g, b);
				} 
				absSwitch.setTextColor(color);
				String absTxt = "\u00ac";
				absSwitch.setText(absTxt);
			}
			break;
		default:
			break;
		}
		
	
	}
	
	/**
	 * Update sensor value
	 * @param id sensor id
	 * @param value
	 */
	public void updateSensorValue(int id, float value) {
		// The update is dropped while flagC is set (fileExists is the save-before-exit flag).
		if (flagC)
			return;
		
		// The group is the tens digit of currentGroup: 53 selects the group five ids, and unlisted
		// groups fall back to defaultIds.
		int index = currentGroup / 10;
		short out = 0;
		// Number of tracked elements up to the current one
		short eleCnt = 0;
		short[] ids;
		if (index == 1) {
			ids = sensorView.groupOneIds;
		} else if (index == 5) {
			ids = sensorView.groupFiveIds;
		} else if (index == 4) {
			ids = sensorView.groupFourIds;
		} else if (index == 6) {
			ids = sensorView.groupSixIds;
		} else if (index == 3) {
			ids = sensorView.groupThreeIds;
		} else {
			ids = sensorView.defaultIds;
		}
		
		short[] decimals = sensorView.decimals;
		short[] trkIds = sensorView.selectedIds;
		short[] tracked = sensorView.trackedFlags;
		short[] types = sensorView.formatTypes;
		char[] dirs = sensorView.directions;
		byte bytes[] = new byte[4];
		int offset;
		for (offset=0;offset<decimals.length;offset++) {
			if (tracked[offset] > 0) // tracked or not
				eleCnt++;
			
			// In group 5 the cell position is the 1-based index of the id in selectedIds. In the
			// other groups it is the count of tracked entries up to and including this one, and
			// untracked matches are skipped.
			if (id == ids[offset]) {
				if (index == 5) {
					// Find out ID stored in selection
					for (int i=0;i<trkIds.length;i++) {
						if (id == trkIds[i]) {
							out = (short)(i+1);
							break;
						}
					}
					if (out > 0) {
						break;
					}
				} else {
					if (tracked[offset] > 0) {
						// Found
						out = eleCnt;
						break;
					}
				}
			}
		}
		
		// out stays 0 when the id is not found, and then no cell is written. Otherwise offset
		// still points at the matching entry because the loop broke there.
		if (out > 0) {
			short places = decimals[offset];
			short type = types[offset];
			char dir = dirs[offset];
			// Convert value to decimal string			
			String valueFormat = "%.0f";
			if (places == 3)
				valueFormat = "%.3f";
			else if (places == 2)
				valueFormat = "%.2f";
			else if (places == 1)
				valueFormat = "%.1f";
			
			// For id 4 in group 3 the mask bits above offset are scanned, offset advances once per
			// set bit, and the scan stops at the first id whose value masked with 2303 equals 255;
			// idx reaching 32 means none was found and nothing extra is written.
			if ((id == 4) & (index == 3)) {
				int mask = bitMasks[4 - offset/32];
				int idx;
				for (idx=offset + 1;idx<32;idx++) {
					int bit = (mask >> idx) & 1;
					if (bit > 0) {
						offset++;
						if ((ids[idx] & 2303) == 255) {
							break;
						}
					}
				}
				if (idx < 32) {
					String battFormat;
					if (decimals[idx] == 3)
						battFormat = "%.3f";
					else if (decimals[idx] == 2)
						battFormat = "%.2f";
					else if (decimals[idx] == 1)
						battFormat = "%.1f";
					else
						battFormat = "%.0f";
					// The value is split: the part shown here is value / 1000 (e.g. 12000.5 gives
					// "12.000" with three decimals), and the fractional part times 1000 (500) goes
					// on to the regular cell below.
					sensorView.writeCell(String.format(battFormat, value / 1000), (short)offset, false);
					value = (int)((value - (int)value)*1000);
				}
			}
			
			// Id 166 in group 4 packs four 4-bit values, lowest nibble first: 0x1234 gives bytes
			// {4,3,2,1}. Cells out-1 to out+2 receive nibbles 0, 3, 1 and 2 in that order, and
			// only the last write passes true.
			if ((index == 4) && (id == 166)) {
				for (int i=0;i<bytes.length;i++)
					bytes[i] = (byte)(((int)value >> (i*4)) & 0x0F);
				
				sensorView.writeCell(String.format(valueFormat, (float)bytes[0]), (short)(out - 1), false);
				sensorView.writeCell(String.format(valueFormat, (float)bytes[3]), out, false);
				sensorView.writeCell(String.format(valueFormat, (float)bytes[1]), (short)(out + 1), false);
				sensorView.writeCell(String.format(valueFormat, (float)bytes[2]), (short)(out + 2), true);

			} else if ((index == 6) && (id == 150)) {
				// A raw value of 2 is displayed as 100; every other value is shown unchanged.
				if (value == 2) {
					value+=98;
				}
				sensorView.writeCell(String.format(valueFormat, value), (short)(out - 1), true);

			} else {
				String result;
				if (type == 12){
					// Time format mm:ss
					int minutes=(int)value;
					int usec=(int)((value*100)%100);
					result = String.format("%02d:%02d", minutes,usec);
				} else {
					result = String.format(valueFormat, value);

				}
				// Entries with direction 'v' are written blank unless sendFlagD or autoMode is
				// set.
				if ((dir == 'v') && ! sendFlagD && ! autoMode)
					result = "";
				
				sensorView.writeCell(result, (short)(out - 1), true);
			}		
		}
	}
	
	/**
	 * Update progress % value
	 * @param value
	 * @param max 
	 */
	public void updateProgress(int value, int max, long startTime) {
		// A max of 0 skips the whole update, which avoids division by zero. Otherwise 50 of 200
		// gives 25 %, capped at 100.
		if (max != 0) {
			int percent = value * 100 / max;
			if (percent > 100)
				percent = 100;
			if (progressBar != null) {
				progressBar.setProgress(percent); 
			}

			// The first nonzero value recorded becomes the baseline for the remaining-time check
			// below.
			if (bleedStartValue ==0) {
				bleedStartValue = value;
			}
			long remMillis = 0;
			String rem_text = "";
			// The time estimate is made only once value exceeds ten times the first value seen.
			// With 20000 ms elapsed, value 400 and max 1000, it is 20000/400*600/1000 = 30, shown
			// as "(30 s)".
			if ((startTime > 0) && (value > 10*bleedStartValue)) {
				long curr = System.currentTimeMillis();
				remMillis = Math.round((float)(curr - startTime) / value * (max - value) / 1000f);
				if (remMillis < 60) {
					rem_text = "  (" + String.valueOf(remMillis) + " s) ";
				} else {
					// Minutes are rounded up: 125 s gives 1 + 124/60 = 3 min.
					rem_text = "  (" + String.valueOf(1 + (remMillis-1) / 60) + " min)";
				}
			}

			if (percentView != null) {
				percentView.setText(Integer.toString(percent) + " %" + rem_text);
			}
		}
	}

	
	public void setHighlight(String text, RectF b) {
		boolean showHighlight = (infoSourceIndex == 0) & (! hideHighlight);
		statusBar.setTableText(text, b, showHighlight);
		// The fractional rectangle is padded and scaled to pixels. A left of 0.5 on a 1000-pixel
		// width gives (0.5 - 0.016) * 1000 = 484.
		bounds = new Rect((int)((b.left - 0.016f)*screenWidth),
				(int)(( b.top - 0.032)*screenHeight),
				(int)(( b.right + 0.024)*screenWidth),
				(int)(( b.bottom + 0.008f)*screenHeight)
				);
	}
	
	/**
	 * Display a toast to the user
	 *  
	 */
	public void showToast(String message , Boolean longDuration) {
		try {
			int view_mode = Toast.LENGTH_SHORT;
			if (longDuration) {
				view_mode = Toast.LENGTH_LONG;
			}
			toast = Toast.makeText(appContext, message, view_mode);
			toast.show();
		
		} catch (Exception e) {
			// A failed toast is logged only when logging is enabled, and is otherwise silently
			// dropped.
			if (loggingEnabled) {
				Log.e("MainActivity", Log.getStackTraceString(e));
			}
		}
	}

	/**
	 * Send a command
	 * @param command equivalent in data format from the box
	 */
	public void sendCommand(String command, boolean displayInGrid) {
    	// Check that we're actually connected before trying anything
    	if (bluetoothService != null) {
	        // The disconnected check on state 0 runs only when debugEnabled is set. Without it,
	        // only the state 3 check below applies.
	        if (debugEnabled)
	        	if (bluetoothService.getState() == 0) {
		        	Toast.makeText(this, R.string.not_connected, Toast.LENGTH_LONG).show();
		        	shutdown(false);
		            return;
	        	} 
	            
        	// Sending requires state 3 unless allowSend is set.
        	if ((bluetoothService.getState() != 3) & ! allowSend) {
	        	Toast.makeText(this, R.string.not_connected, Toast.LENGTH_LONG).show();
	            return;
	        }

	        // Check that there's actually something to send
	        if (command.length() > 0) {
	        	// The carriage return is appended before the bytes are taken, so it is sent. The
	        	// logged copy drops a leading "AT" only after the bytes exist, so the sent bytes
	        	// keep it.
	        	command+="\r";
	            byte[] send = command.getBytes();
	            
	            // Log AT command 
	            int index = command.indexOf("AT");
	            if (index == 0) {
	            	command = command.substring(2,command.length());
	            	logEntry(0, command);
	            }
	            
	            sendBytes(send);
	        }

    	} 
	}
    
	/**
	 * Display an alert to the user, optionally with a list to choose from
	 */
	public void showAlert(String titleArg, String[] list, 
			String tipsMessage, int tipsMessageId, 
			int mode, int btnInfo, int command) {
		String dlgTitle;
		String message;
		// Convert ID to string
		if ((tipsMessage == null) && (tipsMessageId != 0)) {
			tipsMessage = (String)getText(tipsMessageId);
			
		}
		
		message = tipsMessage;
		
		if (toast != null)
			toast.cancel();
		
		cancelCurrentDialog();
		Resources resources = appContext.getResources();
		String[] titles = resources.getStringArray(R.array.title_alert);
		String[] buttons = resources.getStringArray(R.array.btn_alert);
		AlertDialog.Builder bldr;
		int icon_id = 0;
		String cancelLabel = null;
		String okLabel = null;
		String abortLabel = "";
		// Bit 1 of btnInfo adds the cancel button and makes the dialog cancelable. Bit 2 adds the
		// OK button, so 3 gives both.
		Boolean cancel_button = ((btnInfo & 1) == 1);
		Boolean ok_button2 = ((btnInfo & 2) == 2);
				
		alertResult = 0;
		// indexOf below 1 covers both no newline and a leading newline. In both cases a trailing
		// newline is appended.
		if ((message != null) && (message.indexOf("\n") < 1)) {
			message += "\n";
		}
		switch (mode) {
		case 0: 
			icon_id = R.drawable.exclamation;
			dlgTitle = titles[4];
			cancelLabel = buttons[0];
			okLabel = buttons[4];
			break;

		case 1: 
			icon_id = R.drawable.exclamation;
			dlgTitle = titles[0];
			cancelLabel = buttons[0];
			okLabel = buttons[1];
			break;

		case 2:
			icon_id = R.drawable.warning;
			dlgTitle = titles[1];
			cancelLabel = buttons[0];
			okLabel = buttons[1];
			break;

		case 3: 
			icon_id = R.drawable.info;
			if (titleArg == null)
				dlgTitle = titles[0];
			else
				dlgTitle = titleArg;

			cancelLabel = buttons[0];
			okLabel = buttons[1];
			break;

		case 4: 
			icon_id = R.drawable.info;
			if (titleArg == null)
				dlgTitle = titles[0];
			else
				dlgTitle = titleArg;
			
			cancelLabel = buttons[7];
			okLabel = buttons[10];
			break;

		case 5: 
			icon_id = R.drawable.info;
			if (titleArg == null)
				dlgTitle = titles[0];
			else
				dlgTitle = titleArg;
			
			cancelLabel = buttons[7];
			okLabel = buttons[6];
			break;

		case 6: 
			icon_id = R.drawable.warning;
			dlgTitle = titles[1];
			cancelLabel = buttons[0];
			okLabel = buttons[5];
			break;

		case 7: 
			icon_id = R.drawable.exclamation;
			dlgTitle = titles[2];
			cancelLabel = buttons[2];
			okLabel = buttons[3];
			break;

		case 8: 
			icon_id = R.drawable.interrogation;
			if (titleArg == null)
				dlgTitle = titles[2];
			else
				dlgTitle = titleArg;
			
			cancelLabel = buttons[2];
			okLabel = buttons[3];
			break;

		case 9: 
			icon_id = R.drawable.interrogation;
			if (titleArg == null)
				dlgTitle = titles[5];
			else
				dlgTitle = titleArg;

			cancelLabel = buttons[0];
			okLabel = buttons[3];
			break;

		case 10: 
			icon_id = 0;
			bankIndex = 0;
			dlgTitle = getText(R.string.map)
					.toString();
			cancelLabel = buttons[0];
			okLabel = buttons[4];
			break;

		case 11: 
			icon_id = R.drawable.interrogation;
			dlgTitle = titles[2];
			cancelLabel = buttons[2];
			okLabel = buttons[3];
			abortLabel = buttons[0];
			break;

		case 12: 
			icon_id = R.drawable.warning;
			dlgTitle = titles[1];
			cancelLabel = buttons[0];
			okLabel = buttons[5];
			break;

		case 13: 
			icon_id = R.drawable.tire;
			dlgTitle = getText(R.string.tpms).toString();
			cancelLabel = buttons[0];
			okLabel = buttons[5];
			break;
		case 14: 
			icon_id = 0;
			dlgTitle = getText(R.string.selectbike).toString();
			cancelLabel = buttons[0];
			okLabel = buttons[1];
			break;
		case 15:
			icon_id = R.drawable.exclamation;
			dlgTitle = titles[2];
			cancelLabel = buttons[0];
			okLabel = buttons[3];
			break;
		
		case 16: 
			icon_id = R.drawable.warning;
			dlgTitle = titles[1];
			cancelLabel = buttons[0];
			okLabel = titles[5];
			break;
			
		case 17:
			icon_id = R.drawable.check;
			if (titleArg != null)
				dlgTitle = titleArg;
			else
				dlgTitle = titles[0];
			cancelLabel = buttons[0];
			okLabel = buttons[1];
			break;
	    case 18:
            icon_id = R.drawable.warning;
            if (titleArg != null) {
                dlgTitle = titleArg;
			} else {
				dlgTitle = titles[3];
			}
			cancelLabel = buttons[0];
			okLabel = buttons[1];
			break;
		default: 
			icon_id = R.drawable.exclamation;
			if (titleArg == null)
				dlgTitle = titles[3];
			else
				dlgTitle = titleArg;
			
			cancelLabel = buttons[0];
			okLabel = buttons[1];
			break;
		}
		
		bldr = new AlertDialog.Builder(this);
		bldr.setTitle(dlgTitle);

		if (message != null) {
			bldr.setMessage(message);
		}
		
		if (list != null) {
			// Display a list
			final int value = 0;
			bldr.setSingleChoiceItems(list, value, new ChoiceListener(this));
		}
		
		bldr.setCancelable((btnInfo & 1) == 1);
		// Neutral button?
		boolean hasNeutral = abortLabel != "";
		if (ok_button2) {
			bldr.setPositiveButton(okLabel, new PositiveClickListener(this, hasNeutral, command));
		}
			
		if (cancel_button) {
			bldr.setNegativeButton(cancelLabel, new NegativeClickListener(this, hasNeutral, command));
		}
		
		if (abortLabel != "") {
			bldr.setNeutralButton(abortLabel, new NeutralClickListener(this, command));
		}
			
		if (icon_id != 0) {
			bldr.setIcon(icon_id);
		}
        
		AlertDialog dlg = bldr.create(); 
		dlg.show();
		// Only dialogs of modes 4 and 5 are stored in activeDialog. Other alerts are shown without
		// being recorded there.
		if ((mode == 5) | (mode == 4)) {
			activeDialog = dlg;
		}
	
		// Any positive command resets the LED count to 0 once the dialog is shown.
		if (command > 0)
			ledBar.setLedCount(0);
		
	}
	private static int storedIndex;
	private static long lastTime;
	static int selectedOption;
	static int selectedValue;
	static String m_brand;
	private static String lastText;
	static int screenIndex;
	protected static boolean pendingD;
	protected static boolean pendingE;
	protected static boolean pendingF;
	public static boolean logOn;
	public static boolean tpsSetPending;
	public static String hardwareId;
	private static TextView testMessageView;
	private static String logHeader;
	private static boolean gpsSettingsShown = false;
	static boolean started = false;
	public static boolean unsupportedA = false;
	public static boolean unsupportedB = false;
	private float moveX;
	private int loopIndex;
	AlertDialog alertDialog;
	Animation animFadeInQ;
	String selectedName;
	private String requestedCommand;
	int listPosition = 0;
	String[] defaultCommands, commandSet20, commandSet1, commandSet1Alt,
			commandSet2, commandSet11, commandSet14, commandSet16, commandSet3,
			commandSet4, commandSet5, commandSet6, commandSet8;

	protected static final String TAG = "MainActivity";
	protected static final int REQUEST_CODE_PERMISSION_LOCATION = 0x10;

	public void startTestSession(boolean start, boolean sessionFlag, int testType) {

		dashboardFlag = false;

		boolean cond = gaugeRpm.animating | testType == 8;

		if (start) {
			// 186 when deviceState is 1, otherwise 299.
			gaugeRpm.displayValue = deviceState == 1 ? 186 : 299;
			gaugeRpm.showNeedle = true;
			gaugeRpm.showScale = true;
			gaugeRpm.range = EcuSession.rpmRange;
			gaugeRpm.setTargetsActive(true, false);
			gaugeRpm.setState(deviceState, false);
			gaugeMeter.setDisplayMode(true, false);
			gaugeMeter.enabled = true;
			gaugeMeter.divisions = 6;
			setVoltage(14.5F);
			statusBar.setCloseLoop(true);
			statusBar.setTPS(true);

			if (mode == 2)
				statusBar.setBalanced(2);
			LedBar.setLevel(0);
			ledBar.setState(1);
		}

		// Both runnables run on their own threads with no ordering between them. They are started
		// even when start is false, as in resetState.
		new Thread(new StartupDelayTask(this, sessionFlag)).start();

		new Thread(new DelayedStartTask(this, testType, cond)).start();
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
					ErrorItem code = new ErrorItem(d, curLabel, null);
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
		if (progressDialog == null || !progressDialog.isShowing()) {
			flag = true;
		} else {
			if (dismiss) {
				progressDialog.dismiss();
			}
		}
		if (flag) {
			showProgressDialog(percent);
		}
	}

	public void showLocCheckPrompt(boolean enable, boolean askSettings) {

		int reqCode;

		// On API 23+ a missing fine-location permission is requested and the method returns before
		// any GPS state changes. This check is skipped once the settings screen has been shown, or
		// when enable is false.
		if (MainActivity.sdkVersion >= 23 && !gpsSettingsShown && enable) {
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				String[] params = { Manifest.permission.ACCESS_FINE_LOCATION };
				requestPermissions(params, REQUEST_CODE_PERMISSION_LOCATION);
				return;
			}
		}
		gpsTracker.running = false;
		if (enable) {
			if (gpsTracker.startLocationUpdates()) {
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
			gpsTracker.stopLocationUpdates();
		}
		// Reached on every path except the early return for the permission request.
		frameParser.onSpeedUpdate(0.0F, false);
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
				} catch (FileNotFoundException e) {
					if (debugLog) {
						Log.e(TAG, Log.getStackTraceString(e));
					}
				}
			}
			if (rawWriter != null) {
				try {
					rawWriter.append(line);
				} catch (IOException e) {
					if (debugLog) {
						Log.e(TAG, Log.getStackTraceString(e));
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

	public void showAdjustDialog(int state, int key) {

		String message = "";
		int msgStyle = 3;
		// bit 1 adds the positive button; the negative one is shown unless only bit 1 is set, and enabled only with bit 0
		int buttons = 1;
		int icon = R.drawable.adjust;

		cancelCurrentDialog();
		testPaused = false;
		testMessageView = null;

		// Inner cases that use "break adjust" leave the outer switch at once and keep their own
		// msgStyle. Only step 4 and unknown steps fall through to the msgStyle = 0 below, so steps
		// 1–3 of the exbvAdjusting sequence keep the initial style 3 and get a styled message view.
		adjust: switch (state) {

		case 0:
			message = appContext.getText(R.string.adj_error).toString();
			msgStyle = 0;
			buttons = 1;
			break;

		case 1:
			message = appContext.getText(R.string.adj_wait).toString();
			msgStyle = 0;
			buttons = 0;
			break;

		case 4:
			message = appContext.getText(R.string.wait_exbv).toString();
			msgStyle = 0;
			buttons = 1;
			break;

		case 7:
			message = appContext.getText(R.string.reset_service).toString();
			msgStyle = 0;
			buttons = 2;
			break;

		case 8:
			icon = R.drawable.abs;
			message = appContext.getText(R.string.adj_error).toString();
			msgStyle = 0;
			buttons = 1;
			break;

		case 9:
			icon = R.drawable.tire;
			message = appContext.getText(R.string.unable_tpms).toString();
			msgStyle = 0;
			buttons = 1;
			break;

		case 10:
			message = appContext.getText(R.string.adj_throttle).toString();
			unsupportedB = false;
			msgStyle = 1;
			buttons = 1;
			break;

		case 11:
			icon = R.drawable.tire;
			jobTitle = appContext.getText(R.string.tpms).toString();
			message = appContext.getText(R.string.unable_wheel).toString();
			msgStyle = 0;
			buttons = 1;
			break;

		default:
			if (exbvAdjusting) {

				// Each call moves pendingTestA on by one (1→2→3→4). Step 4 clears exbvAdjusting, so
				// the next call goes to the eraseConfirmed sequence or to the generic "done" text.
				// Any other step value leaves an empty message with buttons 1.
				switch (pendingTestA) {

				case 1:
					message = appContext.getText(R.string.wait_exbv).toString();
					pendingTestA++;
					buttons = 1;
					break adjust;

				case 2:
					message = appContext.getText(R.string.adj_exbv).toString();
					pendingTestA++;
					buttons = 3;
					break adjust;

				case 3:
					message = appContext.getText(R.string.wait_exbv).toString();
					pendingTestA++;
					// 10000 ms, a 10 s timer, started as the sequence moves on to step 4.
					startTimer(10000);
					buttons = 1;
					break adjust;

				case 4:
					message = appContext.getText(R.string.exbv_done).toString();
					exbvAdjusting = false;
					colorMask = 0xFFFF;
					EcuSession.refreshNeeded = true;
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
					message = appContext.getText(R.string.adj_tps).toString();
					pendingTestB++;
					buttons = 3;
					msgStyle = 2;
					break adjust;

				case 2:
					// nutType 2 picks adj_nut8 and 1 picks adj_nut7; any other value falls back to
					// adj_nut6.
					int i = EcuSession.nutType == 2 ? R.string.adj_nut8 : (EcuSession.nutType == 1) ? R.string.adj_nut7
							: R.string.adj_nut6;

					message = appContext.getText(i).toString();
					pendingTestB++;
					buttons = 3;
					msgStyle = 2;
					break adjust;

				case 3:
					message = appContext.getText(R.string.adj_stepper).toString();
					pendingTestB++;
					msgStyle = 2;
					buttons = 0;
					break adjust;

				case 4:
					message = appContext.getText(R.string.adj_iscv).toString();
					eraseConfirmed = false;
					colorMask = 0xFFFF;
					EcuSession.refreshNeeded = true;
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
			message = jobTitle + " " + appContext.getText(R.string.adj_done).toString();
			unsupportedB = false;
			msgStyle = 0;
			buttons = 2;
			break;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View layout = inflater.inflate(R.layout.testdialog, dialogParent);
		builder.setView(layout);
		builder.setTitle(jobTitle);
		builder.setIcon(icon);
		builder.setMessage("\n" + message);
		// Not cancelable: the back key does not close it, so only the buttons end the dialog.
		builder.setCancelable(false);

		// Only styled messages get testMessageView. Otherwise it stays null from the reset above,
		// so code writing to it must expect null.
		if (msgStyle > 0) {
			testMessageView = layout.findViewById(R.id.test_msg);
			testMessageView.setTypeface(typeface);
		}

		if ((buttons & 3) != 2) {

			// key 49 labels the button Close; every other key gives Cancel.
			int res = key == 49 ? R.string.close : R.string.cancel;

			builder.setNegativeButton(getText(res).toString(), new StopClickListener(this));
		}

		if ((buttons & 2) == 2) {

			// Both sequence flags are cleared in their step 4 before this point, so the last
			// dialog of a sequence says OK rather than Next.
			int res = exbvAdjusting | eraseConfirmed ? R.string.next : R.string.ok;
			builder.setPositiveButton(getText(res).toString(), new MainActivityActionClickListener(this));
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
		EcuSession.pollingActive = false;
		EcuSession.loggingActive = false;
		// Called with start false, so the gauges are not reconfigured, but the session and adjust
		// threads still start.
		startTestSession(false, false, 0);
		LedBar.setLevel(0);
		EcuSession.mode = EcuMode.MODE_NULL;
		sendCommand("ATWS", false);
		FtdiModeControl.sleepMs(100);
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
			EcuSession.extendedAddressing = false;
			EcuSession.rawFraming = false;
			EcuSession.headerSize = 5;
			EcuSession.keepAlive = true;
			EcuSession.targetAddress = 247;
			pendingState = 0;
			adapterInitCommands = defaultCommands;
			break;
		case 1:
			EcuSession.extendedAddressing = false;
			EcuSession.rawFraming = false;
			EcuSession.headerSize = 1;
			EcuSession.keepAlive = false;
			EcuSession.targetAddress = 0;
			EcuSession.frameCount = 0;
			pendingState = 0;
			EcuSession.dataReady = false;
			errorFlag = false;
			pendingD = false;
			pendingF = false;
			// The alternate set is used when any of extendedData, sessionPending or pendingE is
			// set.
			adapterInitCommands = !(EcuSession.extendedData | sessionPending | pendingE) ? commandSet1 : commandSet1Alt;
			break;
		case 2:
			EcuSession.extendedAddressing = true;
			EcuSession.rawFraming = false;
			EcuSession.headerSize = 3;
			EcuSession.keepAlive = false;
			EcuSession.targetAddress = 0;
			adapterInitCommands = commandSet2;
			break;
		case 3:
			EcuSession.extendedAddressing = true;
			EcuSession.rawFraming = false;
			EcuSession.headerSize = 3;
			EcuSession.keepAlive = false;
			EcuSession.sessionOpen = false;
			EcuSession.targetAddress = 0;
			adapterInitCommands = commandSet3;
			break;
		// Cases 4 to 6 leave headerSize and targetAddress at whatever the previous protocol set.
		case 4:
			EcuSession.extendedAddressing = false;
			EcuSession.rawFraming = true;
			EcuSession.addressOffset = -128;
			EcuSession.keepAlive = false;
			adapterInitCommands = commandSet4;
			break;
		case 5:
			EcuSession.extendedAddressing = false;
			EcuSession.rawFraming = false;
			EcuSession.keepAlive = false;
			adapterInitCommands = commandSet5;
			break;
		case 6:
			EcuSession.extendedAddressing = false;
			EcuSession.rawFraming = false;
			EcuSession.keepAlive = false;
			adapterInitCommands = commandSet6;
			break;
		// Cases 8 to 16 touch no addressing fields; they reset only their own counters and flags.
		case 8:
			EcuSession.verified = false;
			EcuSession.frameCount = 0;
			bleedRunning = false;
			bleedStep = 0;
			EcuSession.synced = false;
			adapterInitCommands = commandSet8;
			break;
		case 11:
			EcuSession.verified = false;
			EcuSession.frameCount = 0;
			EcuSession.dataReady = false;
			adapterInitCommands = commandSet11;
			break;
		case 14:
			tpmsFlags = 0;
			pendingState = 0;
			tpmsDialogState = 0;
			adjustMode = false;
			adapterInitCommands = commandSet14;
			break;
		case 16:
			retryCount = 0;
			adapterInitCommands = commandSet16;
			break;
		case 20:
			EcuSession.extendedAddressing = false;
			EcuSession.rawFraming = false;
			EcuSession.headerSize = 5;
			EcuSession.keepAlive = false;
			EcuSession.targetAddress = 0;
			adapterInitCommands = commandSet20;
			break;
		// Unlike case 0, this fallback leaves rawFraming and pendingState as they were.
		default:
			currentCommand = 0;
			EcuSession.extendedAddressing = false;
			EcuSession.headerSize = 5;
			EcuSession.keepAlive = true;
			EcuSession.targetAddress = 247;
			adapterInitCommands = defaultCommands;
			break;
		}
		// Shows the number after normalisation, so a request for 7 reports "Protocol 0".
		if (checksumEnabled) {
			showToast("Protocol " + Integer.toString(currentCommand), false);
		}
	}

	// Does nothing without a Bluetooth service; otherwise the whole array is logged to logWriter
	// after the write.
	public void sendBytes(byte[] data) {
		if (bluetoothService != null) {
			bluetoothService.write(data);
			LedBar.setActive(true);
			writeLine(logWriter, "", data, 0, data.length, true);
		}
	}

	public void applyGroup(int group) {
		// Values of 1000 and above are one-off layouts. They leave currentGroup, and so the group
		// handed to the sensor view, unchanged.
		if (group < 1000) {
			currentGroup = group;
		}
		String[] meterCodes;
		int rpmLayout;
		// The switch key is mode plus the requested group, e.g. mode 2 with group 50 gives 52, and
		// mode 0 with group 20 gives 20. Case 1001 is therefore reached only when mode is 0.
		switch (mode + group) {
		case 0:
		case 1:
		case 20:
		case 21:
		case 30:
		case 31:
			meterCodes = new String[] { "012", "012", "012", "012", "3711" };
			rpmLayout = 0;
			break;
		case 2:
			if (EcuSession.dualLayout) {
				meterCodes = new String[] { "014", "014", "010", "010", "3711" };
				rpmLayout = 0;
			} else if (EcuSession.lambdaLayout) {
				meterCodes = new String[] { "114", "114", "450", "110", "3711" };
				rpmLayout = 0;
			} else {
				meterCodes = new String[] { "111", "111", "456", "111", "3711" };
				rpmLayout = 0;
			}
			break;
		case 10:
		case 11:
		case 12:
			meterCodes = new String[] { "032", "032", "032", "012", "3711" };
			rpmLayout = 0;
			break;
		case 22:
			if (EcuSession.altLayout) {
				meterCodes = new String[] { "114", "114", "450", "110", "3711" };
				rpmLayout = 0;
			} else {
				meterCodes = new String[] { "014", "014", "010", "010", "3711" };
				rpmLayout = 0;
			}
			break;
		case 32:
			meterCodes = new String[] { "014", "014", "010", "010", "3711" };
			rpmLayout = 0;
			break;
		case 40:
		case 41:
		case 42:
			meterCodes = new String[] { "512", "512", "012", "012", "3711" };
			rpmLayout = 0;
			break;
		case 50:
		case 51:
			meterCodes = new String[] { "032", "032", "032", "012", "3711" };
			rpmLayout = 0;
			break;
		case 52:
			if (EcuSession.breakMode) {
				EcuSession.setMode(EcuMode.MODE_WALBRO_BREAK);
			}
			meterCodes = new String[] { "034", "034", "030", "010", "3711" };
			rpmLayout = 0;
			break;
		case 60:
		case 61:
		case 62:
			meterCodes = new String[] { "012", "012", "012", "012", "3711" };
			rpmLayout = 0;
			break;
		case 1001:
			String miu = milesUnit ? "8" : "6";

			// With milesUnit true and tempUnit false the strings are "870" and "820" and rpmLayout
			// is 20 + 111 = 131. With both false they are "670" and "620" and rpmLayout is 111.
			meterCodes = new String[] { miu + (tempUnit ? "9" : "7") + "0", miu + (tempUnit ? "7" : "2") + "0",
					"012", "410", "2012" };

			rpmLayout = (milesUnit ? 20 : 0) + (tempUnit ? 200 : 0) + 111;
			break;
		// Unknown keys leave meterCodes null, so both gauges keep their previous interface.
		default:
			rpmLayout = 0;
			meterCodes = null;
			break;
		}
		if (mode == 3) {
			int[] cellMasks;

			if (currentGroup == 50) {
				cellMasks = cellBitsFiltered;
			} else {
				cellMasks = bitMasks;
			}
			// The sensor group is currentGroup divided by 10, e.g. 50 → 5. Group 50 is the only
			// one using the filtered cell masks.
			sensorView.setSensorSelection(sensorNames, cellMasks, ecuCodes, currentGroup / 10);
		} else if (mode == 1)
			statusBar.setStatusFlags(mode, tpmsMode, protocol == 1, displayFlag, bluetoothPermission, false);

		if (meterCodes != null) {
			gaugeMeter.setInterface(meterCodes);
			gaugeRpm.setInterface(rpmLayout);
		}
		EcuSession.refreshNeeded = true;
		if ((autoMode) && (!tpmsMode)) {
			m_brand = EcuSession.getBrand(true);
			gaugeRpm.setMaxValue(frameLength, calibrationFactor);
		}
		pendingFlag = mode == 3;
		// startTestSession clears dashboardFlag first, so this restart happens once per time the
		// flag is set.
		if (dashboardFlag)
			startTestSession(true, false, 0);
	}

	public void showTpsDialog(int state) {
		int styled = 0;
		int buttons = 1;
		String str = "";
		cancelCurrentDialog();
		testMessageView = null;
		// 0 asks to set the TPS, with both buttons and a styled message view. 1 reports done, with
		// OK only. Any other value gives an empty message with Cancel only (buttons stays 1).
		switch (state) {
		case 0:
			str = appContext.getText(R.string.set_tps).toString();
			buttons = 3;
			styled = 1;
			tpsSetPending = true;
			break;
		case 1:
			str = appContext.getText(R.string.reset_tps).toString() + " " + appContext.getText(R.string.adj_done).toString();
			buttons = 2;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.testdialog, this.dialogParent);
		builder.setView(view);
		builder.setTitle(appContext.getText(R.string.reset_tps).toString());
		builder.setIcon(R.drawable.adjust);
		builder.setMessage("\n" + str);
		builder.setCancelable(false);
		TextView msgView = null;
		if (styled != 0) {
			msgView = view.findViewById(R.id.test_msg);
			msgView.setTypeface(typeface);
			testMessageView = msgView;
			// the live throttle (setGaugeValue type 2) goes to testMsgView
			testMsgView = msgView;
		}
		if ((buttons & 0x1) == 1)
			builder.setNegativeButton(getText(R.string.cancel).toString(), new CancelClickListener(this));
		if ((buttons & 0x2) == 2)
			builder.setPositiveButton(getText(R.string.ok).toString(), new OkClickListener(this));
		alertDialog = builder.create();
		alertDialog.show();
	}

	public void showTestDialog(int state, boolean running) {
		int hasNext = 0;
		int messageId = R.string.test_error;
		cancelCurrentDialog();
		testMessageView = null;
		testPaused = (!running);
		// 0 is the error case, with Next. 1 is running, with no Next and End disabled. Any other
		// value means done and forces a colour refresh. testPaused is the inverse of running.
		switch (state) {
		case 0:
			hasNext = 1;
			break;
		case 1:
			messageId = R.string.test_running;
			break;
		default:
			messageId = R.string.test_done;
			// 65535 is 0xFFFF, all 16 bits set, as in the adjust dialog.
			colorMask = 65535;
			EcuSession.refreshNeeded = true;
			unsupportedB = false;
			hasNext = 1;
		}
		String str = appContext.getText(messageId).toString();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.testdialog, dialogParent);
		builder.setView(view);
		builder.setTitle(this.jobTitle);
		builder.setIcon(R.drawable.test);
		builder.setMessage("\n" + str);
		builder.setCancelable(false);
		if (state == 1) {
			testMessageView = view.findViewById(R.id.test_msg);
			testMessageView.setTypeface(typeface);
			if (testPaused)
				updateProgressBar(true);
		}
		builder.setNegativeButton(getText(R.string.test_end).toString(), new TestEndListener(this));
		if (hasNext != 0)
			builder.setPositiveButton(getText(R.string.next).toString(), new NextClickListener(this));
		alertDialog = builder.create();
		alertDialog.show();
		Button button = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		if ((button != null) && (hasNext == 0))
			button.setEnabled(false);
		progressRunning = false;
	}
    static boolean suspended;
    static String logFileName;
    public static int pendingJobs;
    static boolean[] checkboxes;
    static String[] mapNames;
    private static boolean importExportEnabled;
    private static boolean btEnabledByApp = false;
    static int slideDirection = 0;
    public static int gaugeLevel = 0;
    public static boolean tpmsRequested = false;

    boolean updatePending;
    private MenuItem saveItem;
    private float downX;
    private float lastY;
    private float downY;
    private MenuItem trimItem;
    private MenuItem diagnosticItem;
    private MenuItem progItem;
    private MenuItem ecuInfoItem;
    String mapInfo;
    private MenuItem datalogItem;
    private MenuItem playItem;
    private MenuItem sensorItem;
    private MenuItem secureAccessItem;
    private MenuItem unlockAccessItem;
    private MenuItem selectItem;
    private MenuItem tpmsItem;
    private MenuItem logListItem;
    String deviceTitle;
    boolean resumeRequested = false;
    private final BroadcastReceiver bluetoothReceiver = new BluetoothBondReceiver(this);

	public void setState(int state) {
		// States other than 14, 11 and 8 are ignored.
		switch (state) {
		
		case 14:
			
			closeBluetoothLink();
			currentCommand = state;
			resetState(false);
			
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
				resetState(false);
			} else {
				bleedRunning = false;
				bleedStep = 0;
				currentState = 2;
				EcuSession.step = 0;
				FtdiModeControl.setTimeout(-1);
				EcuSession.mode = EcuMode.MODE_NULL;
			}
			break;

		default:
			break;
		}
	}

	public void stopSession(boolean notifyBleedFactor) {
		// The bleed tick is removed first so no further tick runs against the state being reset
		// below.
		countdownHandler.removeCallbacks(countdownRunnable);
		if (btConnected) {
			currentCommand = protocol;
			EcuSession.setMode(EcuMode.MODE_NULL);
			
		} else {
			currentState = -1;
			
			FtdiModeControl.rxIndex = 0;
			FtdiModeControl.rxCount = 0;
			FtdiModeControl.setTimeout(8);
			FtdiModeControl.frameStart = 0;
			EcuSession.setMode(EcuMode.MODE_NULL);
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
			resetState(false);
		}
		if (notifyBleedFactor) {
			scheduleCommand(11, 0);
		}
		
	}

	public void notifyTpms(boolean switchScreen) {
		waitHandler.removeCallbacks(tpmsStartTask);
		boolean proceed;
        // Command 11 is chosen only outside adjust mode while pendingState is 2. Otherwise the
        // protocol command is restored.
        if (!adjustMode && (pendingState == 2)) {
			proceed = true;
		} else {
			proceed = false;
		}
        currentCommand = proceed ? 11 : protocol;
		resetState(false);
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
		EcuSession.mode = EcuMode.MODE_NULL;
		EcuSession.taskActive = false;

		EcuSession.transferActive = false;

		if (failed) {
			showAlert(null, null, ftdiControl.getErrorMessage(EcuResultCode.ERR_FAILED), 0,
					2, 2, 0);

		} else if (aborted) {
			showAlert(null, null, ftdiControl.getErrorMessage(EcuResultCode.ERR_ABORT), 0,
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
		
		ftdiControl.stopReader();

	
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

		boolean readSensors = EcuSession.mode == EcuMode.MODE_READ_SENSORS;
		boolean walbroTps = EcuSession.mode == EcuMode.MODE_WALBRO_TPS;
		boolean walbroSensors = EcuSession.mode == EcuMode.MODE_WALBRO_SENSORS;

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
		
		if (parametersItem != null) {
			parametersItem.setVisible(!autoSync ? true : false);
			parametersItem.setEnabled((ecuCodes != null) || mapNames != null ? true : false);
		}
		
		if (infoMapItem != null) {
			infoMapItem.setVisible(!autoSync ? true : false);
			infoMapItem.setEnabled(commandText != null ? true : false);
		}
		
		if (saveItem != null) {
			saveItem.setVisible(!autoSync ? true : false);
			saveItem.setEnabled(displayFlag ? true : false);
		}
		
		if (editItem != null) {
			editItem.setVisible(mode == 0 && bluetoothPermission && !autoSync ? true : false);
			editItem.setEnabled(EcuSession.taskActive || EcuSession.transferActive || mode != 0 ? false : true);
		}
		
		if (modifyItem != null) {
			modifyItem.setEnabled(connectEnabled && displayFlag ? true : false);
		}
		
		if (copyItem != null) {
			copyItem.setEnabled(connectEnabled ? true : false);
		}

		if (pasteItem != null) {
			pasteItem.setEnabled(!busy & pasteAvailable);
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
		
		if(trimItem!=null){
			trimItem.setEnabled(!autoSync && (dataBuffer[0] > 0));
		}
		
		if(connectItem!=null){
			connectItem.setTitle(autoMode? deviceName: connectLabel);
			connectItem.setEnabled( autoConnect  && !(bluetoothPending || EcuSession.transferActive || dirty ));
		}
		
		
		// The non-short-circuit | binds tighter than &&, so this reads mode == 0 && autoMode &&
		// (!btConnected | editMode).
		if(readItem!=null){ (readItem).setVisible( mode == 0 && autoMode && !(btConnected) | editMode);
		    readItem.setEnabled( ( readSensors | walbroSensors) && autoMode && bluetoothPermission && EcuSession.loggingSupported
		    		&& pendingJobs == 0 && EcuSession.ecuId != 0);}
		
		
		// As above, | groups first: mode == 0 && autoMode && (!btConnected | editMode) &&
		// displayFlag.
		if(progItem!=null){ (progItem).setVisible( mode == 0 && autoMode && !(btConnected) | editMode && displayFlag);
		    // The last term is (ecuId != 0) | debugSend. debugSend can stand in for a known ECU
		    // id, but it does not bypass the autoMode, bluetoothPermission, autoSync,
		    // TableData.loaded or pendingJobs checks.
		    progItem.setEnabled( ( readSensors | walbroSensors | debugSend) && autoMode && bluetoothPermission && !autoSync && TableData.loaded
		    		&& pendingJobs == 0 && EcuSession.ecuId != 0 | debugSend);}
		
		if(ecuInfoItem!=null){
		    ecuInfoItem.setVisible( autoMode);
		    ecuInfoItem.setEnabled(( walbroSensors | readSensors | walbroTps) && autoMode && EcuSession.ecuId != 0);}
		
		if(errorItem!=null){
			if(mode>0 && autoMode){ (errorItem).setVisible( true);}
			else{  (errorItem).setVisible( false);}
			errorItem.setEnabled(  (( readSensors | walbroTps ) && autoMode ) && !(unsupportedA | unsupportedB) );}
		
		if(testItem!=null){
			if(mode>0 && autoMode && !EcuSession.isWalbro){(testItem).setVisible( true);}
			else{ (testItem).setVisible( false);}
			testItem.setEnabled( ( (readSensors && autoMode && ! ((mode == 3) & csvLogEnabled) ) && (deviceTestNames != null) )
					&& ! (unsupportedA | unsupportedB) && displayFlag);}
	
		if(adjItem!=null){
			if(mode>0 && EcuSession.isWalbro ){ (adjItem).setVisible(true);}
			else{ (adjItem).setVisible(false);}
			adjItem.setEnabled(  walbroTps && autoMode && mode == 2 && displayFlag);}
		
		if(selectItem!=null){ (selectItem).setVisible( !autoMode);
			(selectItem).setEnabled(autoConnect && !autoMode && !bluetoothPending);}
		
		if(logListItem!=null){
			(logListItem).setEnabled( !autoMode && csvLogEnabled);
		}
		
		if(datalogItem!=null){
			(datalogItem).setVisible(mode>0 && !tpmsMode && !autoMode && bluetoothPermission);
		}
		
		// This reads datalogItem's visibility, so it must stay after the datalogItem update above.
		if(playItem!=null){(playItem).setVisible((datalogItem).isVisible() && mode==1 && displayFlag);
		}
		
		if(sensorItem!=null){(sensorItem).setVisible( ( mode==3 ) && logFileName!="");
		}
		
		if(diagnosticItem!=null){diagnosticItem.setVisible( !tpmsMode);
		}
		
		if(secureAccessItem!=null){
			secureAccessItem.setVisible( (readSensors && autoMode && EcuSession.extendedSensors && checksumEnabled) );
		}
		
		
		if(unlockAccessItem!=null){
			unlockAccessItem.setVisible( readSensors && autoMode && EcuSession.extendedSensors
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
				gaugeRpm.setState(gaugeLevel, mode == 1);
				sensorView.update(gaugeLevel, true);
				break;
			case 3:
				// Any pending Bluetooth timeout is cancelled before the result is acted on,
				// whatever the result.
				if (bluetoothTimeoutPosted)
					delayHandler.removeCallbacks(pollTask);
				if (resultCode == Activity.RESULT_OK) {
					// The Bluetooth service is created in both branches if it is missing, so a
					// refused enable still leaves one in place.
					if (bluetoothService == null)
						setupChat();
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
					setupChat();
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
					tableView.reload();
				} else {
					configureChannel(infoSourceIndex>0? infoSourceIndex: baseValue);
				}
				resetTable();
				break;
			case 16:
				showLocCheckPrompt(true, false);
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
					
					updateModeViews();
					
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
				setDialogMode(1);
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
		logTimestamps = checksumEnabled ||  exiting;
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
		// The swipe gestures fade the map page (mode 0) or the gauge pages.
		tablePage = bottomView;
		dashboardPage = diagnosticView;
		
		
		tableView = findViewById(R.id.TableEdit);
		
		sensorView = findViewById(R.id.allSensors);
		
		gaugeMeter = findViewById(R.id.GaugeSpeed);
		gaugeRpm = findViewById(R.id.GaugeRpm);
		
		statusBar = findViewById(R.id.StatusBar);
		ledBar = findViewById(R.id.LedBar);

		connectLabel = getText(R.string.connect).toString();
		deviceName = getText(R.string.disconnect).toString();
		commandStep = 0;
		// Construction order matters here. EcuSession takes ftdiControl and frameParser,
		// ByteSearch takes mapTableView and dataTables, and CommandQueue takes frameParser, so those
		// are built first.
		ftdiControl = new FtdiModeControl(this);
		
		mapTableView = new MapTableView(this);
		dataTables = new TableData(this);
		frameParser = new EcuFrameParser(this, gaugeMeter, gaugeRpm, statusBar);
		ecuSession = new EcuSession(this, ftdiControl, gaugeRpm, statusBar, frameParser);
	
		byteSearch = new ByteSearch(this, appContext, tableView, mapTableView, dataTables);
		gpsTracker = new GpsTracker(this, frameParser);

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

					tableView.setModels(this, mapTableView);
		ExhaustView.setMainActivity(this);

		updateModeViews();

		byteSearch.load();
		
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
			showAgreement();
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
	private static long pressStartTime;
	static boolean tpmsPending;
	public static int sampleRate;
	static boolean sensorActive;
	static int requestId;
	static boolean touchHighlight;
	public static boolean scrollLocked;
	public static int pendingAction;
	private static boolean setupDone = false;
	int viewOffsetX;
	int viewOffsetY;
	View dashboardPage;
	View tablePage;
	String selectedPath;
	private Handler longPressHandler;
	Handler holdHandler;
	Handler gridHandler;
	Handler leftHandler;
	int attemptCount = 0;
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
			parametersDialog();
			break;
		case com.ixtario.R.id.menu_save:
			fileExtensions = new String[] { ".hex", ".HEX" };
			fileMode = 8;
			showFileChooser();
			break;
		case com.ixtario.R.id.menu_modify:
			// For this channel code the table editor is not opened and a warning is shown instead.
			if (channelCode == 0x2a2d) {
				showWarnDialog(getText(R.string.warning_value).toString(), 3, 36);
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
			if (TableData.trimData == null) {
				resetLogData();
			} else {
				getCheckedItems();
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
			showLogListDialog();
			break;
		case com.ixtario.R.id.menu_connect:
			usbMode = 1;
			connectMode = 0;
			connect();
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
				showAlert(null, null, null, R.string.write_caution, 20, 3, 16);
			} else if (EcuSession.warrantyWarning) {
				showWarnDialog(getText(R.string.void_warranty).toString(), 3, 31);
			} else {
				showWarning(3, 27);
			}
			// This item returns false even though it was handled.
			return false;
		case com.ixtario.R.id.menu_error:
			// The list is emptied before the new read is requested.
			errorCodes.clear();
			EcuSession.requestType = 1;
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
		frameParser.stopListening();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		mapItem = menu.findItem(com.ixtario.R.id.menu_map);
		compareItem = menu.findItem(com.ixtario.R.id.menu_compare);
		graphicItem = menu.findItem(com.ixtario.R.id.menu_graphic);
		parametersItem = menu.findItem(com.ixtario.R.id.menu_parameter);
		infoMapItem = menu.findItem(com.ixtario.R.id.menu_info_map);
		saveItem = menu.findItem(com.ixtario.R.id.menu_save);
		editItem = menu.findItem(com.ixtario.R.id.menu_edit);
		copyItem = menu.findItem(com.ixtario.R.id.menu_copy);
		modifyItem = menu.findItem(com.ixtario.R.id.menu_modify);
		pasteItem = menu.findItem(com.ixtario.R.id.menu_paste);
		importPcItem = menu.findItem(com.ixtario.R.id.menu_import_pc);
		importItem = menu.findItem(com.ixtario.R.id.menu_import);
		exportItem = menu.findItem(com.ixtario.R.id.menu_export);
		fglobalItem = menu.findItem(com.ixtario.R.id.menu_fglobal);
		trimItem = menu.findItem(com.ixtario.R.id.menu_trim);
		glossaryItem = menu.findItem(com.ixtario.R.id.menu_glossary);
		connectItem = menu.findItem(com.ixtario.R.id.menu_connect);
		readItem = menu.findItem(com.ixtario.R.id.menu_read);
		progItem = menu.findItem(com.ixtario.R.id.menu_prog);
		ecuInfoItem = menu.findItem(com.ixtario.R.id.menu_info_ecu);
		errorItem = menu.findItem(com.ixtario.R.id.menu_error);
		testItem = menu.findItem(com.ixtario.R.id.menu_test);
		adjItem = menu.findItem(com.ixtario.R.id.menu_adj);
		selectItem = menu.findItem(com.ixtario.R.id.menu_select);
		logListItem = menu.findItem(com.ixtario.R.id.menu_log_list);
		datalogItem = menu.findItem(com.ixtario.R.id.menu_datalog);
		playItem = menu.findItem(com.ixtario.R.id.menu_play);
		sensorItem = menu.findItem(com.ixtario.R.id.menu_sensor);
		secureAccessItem = menu.findItem(com.ixtario.R.id.menu_secure_access);
		unlockAccessItem = menu.findItem(com.ixtario.R.id.menu_unlock_access);
		unitItem = menu.findItem(com.ixtario.R.id.menu_unit);
		speedUnitItem = menu.findItem(com.ixtario.R.id.menu_u_press);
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
		case REQUEST_CODE_PERMISSION_LOCATION:
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				showLocCheckPrompt(true, true);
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
		frameParser.startListening();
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
		FtdiModeControl.sleepMs(50);
		super.onStop();
	}
	private RectF editRect;
	boolean csvLogHeld = false;
	boolean gridToggled;
	boolean holdActive = false;
	boolean expandedStatus = false;
	private boolean hintPending = false;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// sampleRate is cleared on every touch event, even one ignored below.
		sampleRate = 0;
		// touches are ignored while the ECU link is busy
		if (EcuSession.busy || EcuSession.locked)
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
					csvLogHeld = true;
					hintPending = false;
					csvLogPending = csvLogEnabled;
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
			if (MapTableView.panelCount > 1) {
				// Swipes must start right of this edge when there is more than one panel; with a
				// single panel any x is allowed.
				edgeX = screenWidth / MapTableView.divisions * 1.5f;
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
				// The flag flips only when protocol is 1 and csvLogEnabled is off; in every other
				// case it ends up false.
				expandedStatus = !expandedStatus && protocol == 1 && !csvLogEnabled;
				statusBar.setStatusFlags(mode, expandedStatus, protocol == 1, displayFlag, bluetoothPermission, false);
				if (dragPosted)
					holdHandler.removeCallbacks(refreshTask);
			}
			else if (csvLogHeld) {
				// The switch is accepted only if the finger lifts inside rectRight and the hold
				// lasted more than 1000 ms.
				if (rectRight.contains(moveX, lastY) && System.currentTimeMillis() - lastRequestTime > 1000) {

					statusBar.setLoopState(csvLogPending, false);
					if (csvLogPending != csvLogEnabled) {
						csvLogEnabled = csvLogPending;
						updateLogging();
						if (mode == 3) {
							expandedStatus = false;
							sensorView.reset();
						}
					}
				}
				csvLogHeld = false;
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
					gaugeRpm.setState(deviceState, !autoMode);
					sensorView.setState(deviceState, !autoMode);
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
					if ((csvLogEnabled && autoMode) | tpmsMode) {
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
								// The next column must exist in both columnIndexMap and channels,
								// and a -1 map id in the last column cannot be moved onto.
								flag = baseValue < columnIndexMap.length - 1 && baseValue < TableData.channels.length - 1 && (TableData.channels[baseValue + 1] != -1 ||  baseValue != columnIndexMap.length - 2) ? true : false;
							} else {
								if (channelCode == 0x2020) {
									flag = !checksumOk && rowCursor < TableData.fuelTrimCount - 1 ? true : false;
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
			if (csvLogHeld | tpmsHeld) {
				boolean cancel;
				// A short upward flick (under 12 px sideways, over 40 px up, within 1 s) in mode 1
				// turns the hold into the status hint toggled on ACTION_UP.
				if (Math.abs(downX - moveX) < 12 && downY - lastY > 40 && mode == 1 && System.currentTimeMillis() - lastRequestTime < 1000 && !tpmsMode) {					
					tpmsHeld = false;
					csvLogHeld = false;
					hintPending = true;
				} else {
					// The hold survives only inside the bottom-left strip: on a 1080x1920 screen,
					// x from 8 to 108 and y from 1728 to 1914.
					cancel = moveX < 8.0f | moveX > screenWidth * 0.1f | lastY < screenHeight * 0.9f
							| lastY > screenHeight - 6;
					if (cancel) {
						if (csvLogHeld) {
							csvLogHeld = false;
							statusBar.setLoopState(csvLogEnabled, false);
						} else if (tpmsHeld) {
							tpmsHeld = false;
							statusBar.setTPMSMode(tpmsMode);
						}
					}
				}
				// refreshTask is removed once neither hold is active any more.
				if (dragPosted && (csvLogHeld | tpmsHeld) == false)
					holdHandler.removeCallbacks(refreshTask);
			} else if (holdActive && ((mode == 1 && !leftRect.contains(moveX, lastY))
					| (mode == 3 && !rectLeft.contains(moveX, lastY)))) {
				holdActive = false;
				gaugeRpm.setState(deviceState, true);
				sensorView.setState(deviceState, true);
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
				? isInRange((int) cachedPlot[1]) & cachedPlot[0] == 65535
				: false;
	}
	private MenuItem unitItem;
	private Runnable reconnectTask;

	public void buildPlotBuffer() {
		// With no table values the previous cachedPlot is kept unchanged.
		if (tableValues != null) {
			// Layout is 4 header slots then the values, e.g. 16 table values give a 20-slot buffer
			// with values at 4..19.
			cachedPlot = new float[tableValues.length + 4];
			// marker, channel type and the two offsets precede the table values
			cachedPlot[0] = 65535;
			// The channel comes from infoSourceIndex when it is positive, otherwise from
			// baseValue.
			cachedPlot[1] = channelTypes[columnIndexMap[infoSourceIndex > 0 ? infoSourceIndex : baseValue]];
			cachedPlot[2] = MapTableView.firstColumn;
			cachedPlot[3] = MapTableView.firstRow;
			System.arraycopy(tableValues, 0, cachedPlot, 4, tableValues.length);
		}
	}

	// Interval in ms between live-data requests; the page's own interval is kept in refreshDelay.
	static int pollDelay;
	private String[] labelSources = {};

	void setRefreshInterval(int interval) {
		refreshDelay = interval;
		setDelay(interval);
	}

	void setDelay(int delay) {
		pollDelay = delay;
	}

	// Runs setState(command) on the UI thread after delay ms.
	void scheduleCommand(final int command, int delay) {
		commandHandler.postDelayed(new Runnable() {
			public void run() {
				setState(command);
			}
		}, delay);
	}

	// Run button of the test list (logSelection 0) or the adjust list (1): the session runs job
	// command of that list.
	void queueCommand(int command) {
		requestCount = command;
		jobTitle = (logSelection == 0 ? deviceTestNames : deviceResetNames)[command];
		// reset entries with a procedure of their own: TPS reset, service interval, ABS, TPMS
		int entry = logSelection == 1 ? Arrays.asList(resetNames).indexOf(jobTitle) : -1;
		if (entry == 0)
			resetTpsAlert();
		else if (entry == 3)
			showUnitDialog();
		else if (entry == 6)
			showAbsDialog();
		else if (entry == 10)
			showTpmsSettings();
		else {
			EcuSession.testRequest = logSelection == 0;
			EcuSession.adaptRequest = logSelection == 1;
		}
	}

	void resetCommandState() {
		currentCommand = 11;
		resetState(false);
	}

	void clearBusInit() {
		awaitingBusInit = false;
	}

	// Ends the ECU session on the link; the adapter itself stays connected.
	void closeBluetoothLink() {
		EcuSession.setMode(EcuMode.MODE_CLOSE_SESSION);
	}

	// The dashboard accepted the service interval (B3/B4/DC 00): the job is done.
	void startReading() {
		showAdjustDialog(2, 0);
	}

	void sendRequest(int type, int index) {
		requestCount = index;
		EcuSession.requestType = type;
	}

	void showConnectionError() {
		finishMode(true);
	}

	void showUnknownEcuDialog() {
		showAlert(null, null, null, R.string.unknown_ecu, 2, 1, 0);
	}

	// Asks before unsaved work is dropped; accepting runs action tag.
	void setDialogMode(int tag) {
		showAlert(null, null, null, R.string.discard, 2, 3, tag);
	}

	void updateState(boolean refreshMenu, boolean cancelDialog, int command) {
		if (cancelDialog)
			dismissDialogs();
		setState(command);
		if (refreshMenu)
			updateMenu();
	}

	// Stops or resumes the playback run; reason 1 is the end of the log, 2 consumed data and 0 a lost link.
	void setRunState(boolean running, boolean cancelDialog, int reason) {
		dirty = running;
		if (!running && loopHandler != null)
			loopHandler.removeCallbacks(sendTask);
		if (cancelDialog | reason == 0)
			dismissDialogs();
		updateMenu();
	}

	void refreshAnimState() {
		if (statusBar != null)
			statusBar.setPlayback(dirty, mapSize, animState, 0);
	}

	void resetMapSize() {
		mapSize = 0;
		animState = 0;
	}

	// The Bluetooth link closes with the session, as stopReader closes the USB one.
	void resetAutoMode() {
		if (autoMode && btConnected)
			stopTest();
		autoMode = liveData = false;
		liveStarted = false;
		ledBar.setActive(false);
	}

	void finishAnimation() {
		refreshStatus();
		updateMenu();
	}

	void switchPage() {
		animationPending = false;
		if (mode == 0)
			tablePage.startAnimation(animation);
		else
			dashboardPage.startAnimation(animation);
		statusBar.startAnimation(animation);
	}

	// A hold on the speed while no link is up switches the speed unit (km/h or mph), as the units
	// menu does; the MILES and UNIT preferences keep it.
	void applyHoldAction() {
		speedUnit = deviceState = 1 - bikeIndex;
		milesUnit = deviceState == 1;
		updateUnitTitles();
	}

	void applyUnits() {
		speedUnit = deviceState = milesUnit ? 1 : 0;
		gaugeRpm.setState(speedUnit, false);
		sensorView.setSpeedUnit(speedUnit, false);
		updateUnitTitles();
		// The gauge faces are built again with the new units (GaugeMeter.applyConfig).
		applyGroup(currentGroup);
	}

	void refreshDelayed(int delay) {
		gaugeRpm.postInvalidateDelayed(delay);
		gaugeMeter.postInvalidateDelayed(delay);
		sensorView.postInvalidateDelayed(delay);
		statusBar.postInvalidateDelayed(delay);
	}

	void cancelTableEdit() {
		tableEditActive = false;
		configureChannel(infoSourceIndex > 0 ? infoSourceIndex : baseValue);
	}

	void applyLoadedMap() {
		configureChannel(infoSourceIndex > 0 ? infoSourceIndex : baseValue);
		updateMenu();
	}

	void importPcFile() {
		fileExtensions = new String[] { ".djm", ".DJM", ".pvm", ".PVM" };
		fileMode = 4;
		dialogMode = 0;
		showFileChooser();
	}

	// Hands the file picked in the chooser (its full path, as openFile gets it) to the job fileMode names.
	void loadFileContents(File file, String name) {
		String path = file.getPath();
		if (fileMode == 4)
			checkPc3File(path);
		else if (fileMode == 6)
			loadTable(path);
		else if (fileMode == 8)
			checkExportFile(file.getParentFile(), name);
		else if (connecting)
			openTune(path);
		else
			loadTune(path);
	}

	static int indexOf(int[] values, short value) {
		for (int i = 0; i < values.length; i++)
			if (values[i] == value)
				return i;
		return -1;
	}

	// Bluetooth is on now: the connection that asked for it goes on (saved adapter or device list).
	void bondDeviceNow() {
		connectDevice();
	}

	// Storage access is asked first (API 23+); the answer, request code 8, goes on to initBluetooth.
	void checkRequirements() {
		if (sdkVersion >= 23 && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 8);
		} else {
			bluetoothPermission = true;
			initBluetooth();
		}
	}

	void initBluetooth() {
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		initFtdi();
		checkAdapters();
		startSession();
	}

	// Engine state from EcuFrameParser: 1 above 350 rpm, 0 below.
	static int engineRunning, lastEngineRunning;

	// Live values from EcuFrameParser. Type 0 moves needle index of the meter, 1 is the rpm, 2 the
	// speed, 3 the gear, 5 the neutral lamp and 6 the fan lamp; type 4 only says a gear value came.
	// Types 10 and 11 are the front and rear TPMS wheels (pressure index 0, temperature 1) on the
	// TPMS faces of the meter and of the rpm gauge.
	void updateGauge(float value, int index, int type) {
		liveData = true;
		switch (type) {
		case 0:
		case 10:
			gaugeMeter.setTargetValue(value, index, true);
			break;
		case 1:
		case 11:
			gaugeRpm.setNeedleTarget(value, index, true);
			break;
		default:
			updateGauge((int) value, index, type);
			break;
		}
	}

	void updateGauge(int value, int index, int type) {
		liveData = true;
		switch (type) {
		case 0:
			gaugeMeter.setTargetValue(value, index, true);
			break;
		case 1:
			gaugeRpm.setNeedleTarget(value, 0, true);
			break;
		case 2:
			showSpeed(value, true, false);
			break;
		case 3:
			gaugeMeter.setGearValue(value > 6 ? 6 : value);
			break;
		case 5:
			gaugeRpm.neutralOn = value > 0;
			gaugeRpm.invalidate();
			break;
		case 6:
			gaugeRpm.setFanOn(value > 0);
			break;
		default:
			break;
		}
	}

	void updateGridCell(int id, float value) {
		liveData = true;
		updateSensorValue(id, value);
	}

	void updateGridCell(int id, int value) {
		liveData = true;
		updateSensorValue(id, value);
	}

	// Adjustment page labels: 1 volts, 4 and 6 tenths, 5 whole numbers.
	void updatePanel(float value, int type) {
		liveData = true;
		setGaugeValue(value, type);
	}

	// The air/fuel ratio has no needle on the meter's faces (the second one is a pressure or the
	// advance): decodePid puts it in the sensor page's AFR cell, and it is logged.
	void updateMixture(float afr) {
	}

	void showSpeed(int speed, boolean highlight, boolean gps) {
		gaugeRpm.setSpeedDisplay(speed, highlight, gps);
	}

	void setLogging(boolean enabled, boolean started) {
		statusBar.setLoopState(enabled, started);
	}

	void setOutputs(boolean first, boolean second) {
		gaugeRpm.setMilFlags(first, second);
	}

	void onEngineStateChanged() {
		lastEngineRunning = engineRunning;
		updateMenu();
	}

	// A tune read from the ECU is complete (EcuSession, after ByteSearch.refresh()): the image is
	// shown as the loaded map, as loadTune does for a file.
	void onTuneRead() {
		busy = false;
		// no info trailer and an empty info text, as loadTune gives a file without them
		dataBuffer = new byte[bufferOffset];
		commandText = "";
		tableEditActive = false;
		applyDeviceMode();
		updateBikeIcon();
		updateMenu();
	}

	// FtdiModeControl callbacks.
	void finishReading(boolean failed) {
		finishMode(failed);
	}

	void finishTpms(boolean lost) {
		if (lost)
			showTpmsLost();
		else
			disableTpms(false);
	}

	// TPMS switched on the dashboard with the link up (refreshFlag): its gauge faces, and the link
	// moves to the dashboard's status frames (command 16) or back to the engine's protocol.
	void switchTpms() {
		applyGroup(tpmsMode && mode == 1 ? 1000 : currentGroup);
		currentCommand = tpmsMode ? 16 : protocol;
		resetState(false);
	}

	void onTpmsStatusTimeout() {
		disableTpms(true);
	}

	void onSeedTimeout() {
		showConnectionError();
	}

	void onDeviceClosed() {
		resetAutoMode();
	}

	// 0 after a finished download or reprogramming, 1 after a failure; the log header records it.
	// 0 after a finished download or reprogramming, 1 after a failure (getErrorMessage).
	static int resultState;

	void setResultState(int state) {
		resultState = state;
	}

	void setBluetoothEnabled(boolean enabled) {
		btConnected = enabled;
		bluetoothPending = enabled;
	}

	// Closes the USB link and opens it again, e.g. with another protocol.
	// Over Bluetooth the ELM327 init list runs again for the protocol the search has reached.
	void restartConnection(boolean keepSession) {
		if (btConnected) {
			currentCommand = FtdiModeControl.protocolIndex;
			resetState(false);
			return;
		}
		ftdiControl.stopReader();
		if (!keepSession)
			EcuSession.setMode(EcuMode.MODE_NULL);
		connectDevice();
	}

	void refreshInstruments(int rpm, int speed) {
		gaugeRpm.setNeedleTarget(rpm, 0, true);
		gaugeRpm.setSpeedDisplay(speed, false, false);
	}

	// An ELM327-type reply read over USB up to its prompt, handled as the Bluetooth replies are.
	void handleBuffer(byte[] buffer) {
		int start = FtdiModeControl.frameStart;
		int length = Math.max(0, FtdiModeControl.rxCount - 1);
		handleResponse(new String(buffer, start, length));
	}

	static void logBytes(OutputStreamWriter writer, String body, byte[] values, int offset, int count, boolean includePrefix) {
		writeLine(writer, body, values, offset, count, includePrefix);
	}

	void reportOutOfMemory(String where) {
		showToast(where + ": out of memory", true);
	}

	// USB and bond broadcasts (UsbPermissionReceiver, BluetoothBondReceiver).
	void handleUsbAttached() {
		dataSent = false;
		findUsbDevice();
	}

	void openUsbDevice() {
		if (ftdiManager == null)
			initFtdi();
		FtdiModeControl.connectDevice(true);
	}

	void onUsbOpened() {
		ftdiState = FtdiModeControl.deviceCount > 0 ? 1 : 0;
		usbOpened = usbActive = ftdiState > 0;
	}

	void updateUsbUi() {
		updateMenu();
	}

	void setConnected(boolean linked) {
		if (!linked)
			finishMode(false);
		updateMenu();
	}

	void onDeviceBonded(BluetoothDevice device) {
		bondRequested = false;
		connectFromIntent(null);
	}

	void onBondLost(boolean reconnect) {
		stopTest();
		if (reconnect)
			bondDeviceNow();
	}

	// Touches on the status bar and on a table that does not edit go to the page gestures.
	boolean onStatusBarTouch(MotionEvent event) {
		onTouchEvent(event);
		return true;
	}

	boolean handleTableTouch(MotionEvent event) {
		onTouchEvent(event);
		return true;
	}

	// Other screens: TableActivity drops an edit aborted here; ExhaustActivity takes its
	// orientation (1 landscape, 2 reverse, else sensor) and the status flag; PayPalActivity the
	// price of each purchase mode.
	static boolean tableEditAborted, statusFlag;
	static int tableEditIndex = -1, orientationMode;
	static String[] prices;

	void showMessage(String message, int kind, boolean longDuration) {
		showToast(message, longDuration);
	}

	// Gauges and status bar: liveData while live values arrive, needles animate in modes 1 and 2,
	// brand logo and FI lamp unless pinned, triumph logo with logoMode 0.
	static boolean liveData, genericLogo, fixedWarningIcon, sampleMode, altTableText, repeatDisabled, promptMode;
	static int needleAnimationMode = 1, logoMode;
	// Log ids (EcuFrameParser.logSample) written in the sensor page's log, from the log list.
	final Set<Integer> loggedChannels = new HashSet<Integer>();

	// Log list OK: names and flags follow the entries that have data; mapping holds their log ids.
	void applySelection(boolean[] logFlags) {
		loggedChannels.clear();
		for (int i = 0, k = 0; i < sensorView.entries.length && k < logFlags.length; i++)
			if (sensorView.entries[i] > 0) {
				if (logFlags[k] && sensorView.mapping[i] != -1)
					loggedChannels.add((int) sensorView.mapping[i]);
				k++;
			}
	}

	// Map table: the corner cell's text, the range an edit may move a cell in (the signed words
	// the image holds) and the touched axis header shown in the status bar.
	static String cornerLabel = "";
	float minCellValue = -32768, maxCellValue = 32767;

	void showHeaderLabel(String text, RectF rect) {
		setHighlight(text, rect);
	}

	// Table view (TableView): editing needs a loaded map or table file and no transfer running;
	// fineAdjust (menu percent) makes every drag step 1.
	static boolean fineAdjust, multiEdit, selectionMode, mapLoaded, fileLoaded;
	static int liveChannelCount, busyState;
	int scrollStep = 1, tableWidth = 1, tableHeight = 1;
	MotionEvent pendingTouch;

	void onTableSizeChanged(int width, int height) {
		tableWidth = width;
		tableHeight = height;
	}

	// Two fingers set the zoom level, 1 to 4, by how far apart they are across the table.
	int pinchZoom(MotionEvent event) {
		return Math.min(4, 1 + (int) (4 * Math.abs(event.getX(0) - event.getX(1)) / tableWidth));
	}

	// Dragging the held selection extends it to the cell under the finger; both anchors follow and
	// a changed selection is redrawn (bits 1, 2 and 8).
	int resizeSelection(float fromX, float fromY, float toX, float toY) {
		return (mapTableView.selectCell(toX / tableWidth, toY / tableHeight, 1, false) & 1) == 1 ? 11 : 3;
	}

	void onTableTap() {
		updateMenu();
	}

	void updateSelectionInfo() {
		tableView.refresh();
	}

	// An edit closed with OK: the pending change of the selected cells (as drawMap shows it) is
	// applied and the shown values become the ones SAVE writes (applyScaling).
	void refreshSelection() {
		if (baseTableValues == null)
			return;
		MapTableView.mapView.applySelection();
		System.arraycopy(MapTableView.mapData, 0, baseTableValues, 0, baseTableValues.length);
		tableValues = baseTableValues;
	}

	// Menu paste in the table editor: the values copied there (buildPlotBuffer) are shown again.
	void pasteTable() {
		System.arraycopy(cachedPlot, 4, MapTableView.mapData, 0, Math.min(cachedPlot.length - 4, MapTableView.mapData.length / 2));
	}

	void refreshLiveView() {
		refreshSelection();
		tableView.refresh();
	}

	// The shown table is read again from the image: after SAVE, or dropping the edits on revert.
	void reloadTable() {
		configureChannel(infoSourceIndex > 0 ? infoSourceIndex : baseValue);
	}

	void revertTable() {
		tableValues = null;
		reloadTable();
	}

	// Bluetooth link (MainHandler, BluetoothService): autoMode while the socket is up,
	// retryConnect until a new attempt has failed; activeDevice is the device last linked.
	static boolean linkBusy, linkReady, retryConnect, autoStart, autoStartDone, directMode;
	static int activeModel, selectedModel;
	BluetoothDevice activeDevice, lastDevice;

	void closeLink(boolean reconnect) {
		autoMode = linkReady = liveData = false;
		ftdiControl.stopReader();
		bluetoothService.stop();
		if (reconnect)
			connectFromIntent(null);
	}

	// A dropped or failed link: the device last linked is tried again while it is known.
	void retryConnection() {
		if (activeDevice != null)
			connectFromIntent(null);
		else
			updateUi();
	}

	void openConnection(Intent data) {
		connectFromIntent(data);
	}

	void updateUi() {
		ledBar.setActive(autoMode);
		updateMenu();
	}

	static void updateStatus(int item, String text) {
		logEntry(item, text);
	}

	// Once per start, the live-data session starts by itself when the link is ready.
	void runAutoStart() {
		autoStartDone = true;
		updateState(true, false, 8);
	}

	// USB (UsbPermissionReceiver): usbOpened/usbActive once the FTDI adapter is open; a
	// connection attempt that had to ask for permission goes on when it is granted.
	static boolean usbOpened, usbActive, connectRequested, reconnectRequested;
	boolean usbPermitted;
}

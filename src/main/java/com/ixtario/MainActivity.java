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
import java.util.List;
import java.util.Locale;

@SuppressLint({ "DefaultLocale", "HandlerLeak" })
public class MainActivity extends Activity implements Animation.AnimationListener {
	static boolean logErrors;
	private static String[] sensorNames;
	private static boolean longPressQueued;
	static boolean gpsEnabled;
	static String brand;
	public static Context appContext;
	static String ecuCodes;
	public static int[] columnIndexMap;
	public static int[] bitMasks;
	public static int[] cellBitsFiltered;
	static boolean absActive;
	public static Rect bounds;
	static SensorView sensorView;
	static LedBar ledBar;
	public static int currentGroup;
	public static boolean active2;
	public static int screenHeight;
	public static int fileMode;
	public static int protocol;
	static boolean[] channelFlags;
	public static int[] channelIndex2;
	static TextView statusText2;
	public static OutputStreamWriter logWriter;
	static String lastCommand;
	private static boolean demoMode2;
	private static boolean active = false;
	static boolean bondRequested = false;
	private static boolean connectedFlag = false;
	public static boolean bluetoothPending = false;
	public static boolean dataReady = false;
	public static boolean checksumEnabled = false;
	private static boolean actionBarVisible = true;
	public static int ecuId = -1;
	public static int baseValue = 0;
	public static int mode = 0;
	public static int frameLength = 120;
	public static int deviceState = 0;
	public static float calibrationFactor = 108.0F;
	public static String[][] commandTable;
	public static int[] channelTypes;
	boolean dialogShowing;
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
	public BluetoothConnection bluetoothService = null;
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
		String temp = "";
		String strArray[] = MainActivity.appContext.getResources().getStringArray(R.array.logs);
		// Index 0 is never looked up; only 1..length-1 select a prefix. A prefix and the message
		// are joined by a space only when both are non-empty.
		boolean doLog = 0 < item & item < strArray.length;
		if (doLog)
			temp = strArray[item];
		doLog = 0 < temp.length() & 0 < message.length();
		if (doLog)
			message = " "+message;
		writeLine(MainActivity.logWriter, temp + message, null, 0, 0, false);
	}

	private void applyMode(int modeValue, boolean reset) {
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
			gaugeRpm.setLimits(frameLength, calibrationFactor);
		}
		CommandScheduler.commandCode = pid;
		// Every branch sets pid to zero or more, so active2 always ends true here.
		active2 = pid != -1;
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
				ledBar.setActive(true);
				gaugeRpm.setState(deviceState, false);
				sensorView.setState(deviceState, false);
				CommandScheduler.schedule(8);
			} else {
				bondDevice(device);
			}
		}
	}

	private void populateFileList(File pathname) {
		List<FileEntry> directories = new ArrayList<FileEntry>();
		List<FileEntry> files = new ArrayList<FileEntry>();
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
						// Only zero takes the singular, so one entry reads "1 items".
						if (numItems == 0)
							sizeLabel += " item";
						else
							sizeLabel += " items";
						directories.add(new FileEntry(child.getName(),
								sizeLabel, dateFormat, child.getAbsolutePath(),
								"directory_icon"));
					} else {
						// A file is added once per matching extension, so a name matching two
						// extensions is listed twice.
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
														(float) byteSize / 1048576.0f) + " Mo");
								files.add(new FileEntry(child.getName(),
										sizeLabel, dateFormat, child.getAbsolutePath(),
										"file_icon"));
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
				directories.add(0, new FileEntry("..", "Parent Directory",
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

	private void openFile(File sourceFile, String name) {
		boolean isExported = false;
		String lowerName = name.toLowerCase(Locale.US);
		// ecuId of -1 leaves bits 0x3000 set, so bankFilter is nonzero. With checksums on and no
		// bank bits, the first bank mask shifted down by 12 is used instead.
		int bankFilter = (ecuId & 0x3000);
		if ((checksumEnabled & (bankFilter == 0)))
			bankFilter = ByteSearch.bankMasks[0] >> 12;
		if (fileMode == 10) {
			if (lowerName.endsWith(".txt"))
				name = name.substring(0, lowerName.length() - 4);
			CsvExporter.export(sourceFile, name);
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
		String reflash,
		msg = getText(R.string.app_name).toString()+ " build " + Integer.toString(buildNumber)+"\r\n"; 
		if (deviceState == 1) reflash ="1:"; else reflash="0:";
		// msg already ends in CRLF and writeLine adds another, so a blank line follows the PARAM
		// line.
		writeLine(writer, msg+"PARAM="+mode+":"+reflash+"\r\n", null, 0, 0, false);
	}

	public static void writeLine(OutputStreamWriter writer, String body,
			byte[] values, int offset, int count, boolean includePrefix) {
		// timestamped lines are only written when demoMode2 is set
		if ((writer != null) && (!includePrefix | demoMode2)) {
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
						String s = String.format("%02x", 0xff&values[offset + i]);
						writer.append(s);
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
			String strArray[] = appContext.getResources().getStringArray(R.array.title_alert);
			// Bit 0 of buttons enables Cancel and bit 1 enables Again; 3 shows both.
			Boolean negativeEnabled = (buttons & 1) == 1;
			Boolean positiveEnabled = (buttons & 2) == 2;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			LayoutInflater inflater = (LayoutInflater) getSystemService("layout_inflater");
			View layout = inflater.inflate(R.layout.warndialog,dialogParent);
			builder.setView(layout);
			statusText2 = (TextView) layout.findViewById(R.id.warn_msg);
			statusText2.setText(message);
			statusText2.setTag("1");
			builder.setTitle(strArray[3]);
			builder.setIcon(R.drawable.exclamation);
			builder.setCancelable(false);
			if (positiveEnabled)
				builder.setPositiveButton(
						(CharSequence) getText(R.string.again).toString(),
						new AgainClickListener(this, tag));
			if (negativeEnabled)
				builder.setNegativeButton(
						(CharSequence) getText(R.string.cancel).toString(),
						new CancelClickListener2(this));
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

	private void loadData(String sourceFile, String fileNameMask) {
		commandTable = parseDataFile(sourceFile);
		// A single-cell table means parsing failed ("Error") or the file held no data.
		if ((commandTable.length == 1) && (commandTable[0].length == 1)) {
			if (commandTable[0][0].equals("Error"))
				showAlert(null, null, null, R.string.file_error, 2, 1, 0);
			else {
				String strArray[] = appContext.getResources().getStringArray(R.array.title_alert);
				showAlert(strArray[3], null, null, R.string.no_data, 1,1, 0);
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
		intent.putExtra("ORD", channelIndex2);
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

	private void computeHighlight(boolean[] flags, int type) {
		int cellCount = 0;
		int mask = 0;
		int maxCells = sensorView.maxCells;
		int[] maskArray = new int[5];
		short[] index = sensorView.cellChannels;
		short[] source;
		if (type == 1)
			source = sensorView.primaryCells;
		else if (type == 5)
			source = sensorView.mappedCells;
		else if (type == 4)
			source = sensorView.secondaryCells;
		else if (type == 6)
			source = sensorView.tertiaryCells;
		else if (type == 3)
			source = sensorView.auxCells;
		else
			source = sensorView.baseCells;
		int offset = 0;
		int channel = 0;
		// 4095 marks an unused cell
		for (int section = 4; section >= 0; section--) {
			mask = 0;
			for (int bit = 0; (bit < 32) && ((bit + offset) < index.length); bit++) {
				// Type 5 takes each cell's channel from cellChannels. Other types advance a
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
					if (ecuCodes.contains(String.valueOf(sensorView.cellCodes[bit + offset])) && (source[bit + offset] != (short)4095)) {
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
		float min = Channels.ranges[idx * 2];
		float max = Channels.ranges[idx * 2 + 1]*1.25f; // range + 25%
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

}

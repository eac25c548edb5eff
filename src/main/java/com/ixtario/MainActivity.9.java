package com.ixtario;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.animation.Animation;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Set;

@SuppressLint({"DefaultLocale", "HandlerLeak"})
public class MainActivity extends Activity implements Animation.AnimationListener {

	private long lastSampleTime;
	Animation animation = null;
	File currentDir;
	CommandQueue commandSender;
	int buildNumber = 1;
	private boolean firstRun = true;
	private boolean fileExists;
	public int ilogMode;
	private static int swipeMode;
	public static float[] tableValues;
	private int connectRetries = 2;
	private BluetoothAdapter bluetoothAdapter = null;
	public BluetoothConnection bluetoothService = null;
	TableView tableView;
	public static int progressStep = 0;
	public static int progressDots = 0;
	public static byte[] dataBuffer;
	public static int[] bitMasks = null;
	public static int[] cellBitsFiltered = null;
	public static int mode = 0;
	public static int ftdiState = 0;
	public static int deviceState = 0;
	public static int commandDelay = 0;
	public static int protocol = 0;
	public static int ecuType = 0;
	public static int ecuId = -1;
	public static int baseValue = 0;
	public static int infoSourceIndex = 0;
	static int dialogMode = 0;
	public static int ftdiMode = 0;
	public static boolean milesUnit = false;
	public static boolean tempUnit = false;
	static boolean gpsEnabled = false;
	public static boolean busy = false;
	public static boolean graphicMode = false;
	public static boolean checksumOk = true;
	boolean flagC = false;
	boolean flagD = false;
	static boolean[] flags;
	public static boolean selectionPending = false;
	public static boolean logEnabled2 = false;
	public static boolean btConnected = false;
	private static boolean btEnabled = false;
	public static boolean progressRunning = false;
	public static long progressStart = 0;
	public static long progressEnd = 0;
	static String ecuCodes;
	public static String bikeFilter;
	static boolean debugLog;
	private static TextView paddingView;
	private static String lastMapName;
	String deviceAddress;
	private String deviceName;
	String connectLabel;
	static boolean tableEditActive = false;
	private File exportFile;
	boolean allowAllFlag;
	private MenuItem mapItem;
	private MenuItem menuItemE2;
	private MenuItem fglobalItem;
	private MenuItem errorMenuItem;
	static boolean tpmsMode;
	static boolean dragPosted;
	static int bikeIndex;
	static int savedCellIndex;
	static CsvExporter bikeImage;
	public static String statusText;
	private static String lastSavedPath;
	private static String[] labels;
	private static boolean gpsStateBackup;
	private static boolean initialized = false;
	private static boolean active = false;
	private static boolean exiting = false;
	static boolean resetRequested = false;
	static boolean bondRequested = false;
	private Handler delayHandler;
	private String currentTitle;
	private boolean pendingFlag = false;
	String[] fileNames;
	private boolean connectionLost = false;
	byte[] backupData;
	static String brand;
	static boolean bluetoothTimeoutPosted = false;
	static int usbMode = 0;
	private final Handler chatHandler;
	static float[] baseTableValues;
	public static String[] bikeNames;
	private Runnable pollTask;
	boolean dialogShowing = false;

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
		if(!commandSender.isGpsAvailable()) gpsEnabled = false;
		
		int graphVar = MainActivity.graphicMode ? 1 : 0;

		int debugVar = logEnabled2 ? 1 : 0;
		
		int milesVar = deviceState;
		
		int gpsVar = gpsEnabled ? 1 : 0;
		
		int tpmsVar = tpmsMode ? 1 : 0;
		
		// Units are packed in decimal: miles adds 1 and temperature adds 10, so both set stores
		// 11.
		int miscVar = (milesUnit == true ? 1 : 0) + (tempUnit == true ? 10 : 0);
		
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
		preferenceEditor.putInt("UNIT", miscVar);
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
		int temp = savedCellIndex;

		// Viewport width is 8 for multi-row tables and 10 for a single row.
		bikeImage.setViewport(0, 0, CsvExporter.rows > 1 ? 8 : 10, false);

		if (temp > 0 & busy)
			bikeImage.selectCell(temp);

		Intent tableIntent = new Intent(this, TableActivity.class);
		startActivityForResult(tableIntent, 10);

	}

	private void checkFtdi(String s) {
		if (ftdiState == 0 && s != null && allowAllFlag && !resetRequested){
			String sText = getText(R.string.no_ftdi).toString();
			// Every colon in the message is replaced by the given text in parentheses.
			if (sText.contains(":")) sText = sText.replaceAll(":", " (" + s + ")");
			showAlert(null, null, sText, 0, 20, 3,
					17);
		}
		else
		{
			bondRequested = true;
			connectBluetooth();			
		}
	}

	private void setupChat2() {
		Log.d("MainActivity", "setupChat()");

		bluetoothService = new BluetoothConnection(this, chatHandler);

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
				break;
			}

			applyDeviceMode();
		} catch (Exception e) {
			lastSavedPath = null;
			ecuId = -1;
			sText = e.getMessage().toString();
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
		showProgressDialog(7, 0);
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
				sText = e.getMessage().toString();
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
					setupChat2();
				if (bondRequested)
					startConnection();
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
		int temp = CsvExporter.columns;
		int temp8 = CsvExporter.rows;
		float[] temp1 = new float[temp];
		float[] temp2 = new float[temp8];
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
						// Scaled so the header compares with columnAxis in the same units, e.g.
						// 2.5 becomes 25 when scaledByTen is set.
						temp1[j] = tempc
								* (CsvExporter.scaledByTen == true ? 10 : 1);
						rl = rl.substring((int) temp3, rl.length());
						j++;
						if (j > temp - 1)
							break;
					}
				}

				int i = -1;

				// The header must equal columnAxis exactly, value for value. Otherwise k stays 1
				// and the file is rejected.
				for (i = 0; i < temp && temp1[i] == CsvExporter.columnAxis[i]; i++)
					;

				float[] tempa = new float[temp * temp8];

				if (i == temp) {

					// header row matches the column axis
					for (i = temp8 - 1; i >= 0; i--) {
						rl = br.readLine();
						if (rl != null) {
							rl = rl.replace(",", ".");
							if (!rl.endsWith("\t"))
								rl = rl.concat("\t");

							temp3 = rl.indexOf("\t");
							// Row labels go through Integer.parseInt, so a fractional label throws
							// and the file is rejected.
							temp2[i] = Integer.parseInt(rl.substring(0,
									(int) temp3));
							rl = rl.substring((int) temp3, rl.length());
							temp3 = i * temp;
							j = 0;
							while (rl.length() > 1 && rl.indexOf("\t") == 0) {
								rl = rl.substring(1, rl.length());
								float tempb = rl.indexOf("\t");
								if (tempb > 0) {
									tempa[(int) temp3 + j] = Float
											.parseFloat(rl.substring(0,
													(int) tempb));
									rl = rl.substring((int) tempb,
											rl.length());
									j++;

								}
							}

							// A row with a different cell count marks the table bad, and k then
							// stays 2 even if later rows are complete.
							if (j != temp)
								k = 2;

							// all rows read
							if (i == 0 && k == 1)
								k = 0;

						} else
							break;

					}

					for (i = 0; i < temp8
							&& temp2[i] == CsvExporter.rowAxis[i]; i++)
						;
					if (i != temp8)
						k = 2;

					if (k == 0) {

						if (isInRange(tempa)) {
							// tableValues takes the new array itself, while baseTableValues
							// receives a copy and must hold at least columns × rows floats.
							tableValues = tempa;
							System.arraycopy(tempa, 0, baseTableValues, 0,
									tempa.length);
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

		} catch (IOException e2) {
			if (debugLog)
				Log.e("MainActivity", Log.getStackTraceString(e2));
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
		connectLabel = null;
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

}

package com.ixtario;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

@SuppressLint({"DefaultLocale", "HandlerLeak"})
public class MainActivity extends Activity implements Animation.AnimationListener {

	static boolean debugLogging;
	static String brand;
	public static int readSize;
	public static int bufferSize;
	static String ecuCodes;
	public static int[] columnIndexMap;
	static CommandScheduler commandScheduler;
	static LedBar ledBar;
	static OptionTable dataTables;
	protected static boolean editMode;
	static boolean autoConnect;
	static boolean[] enabledChannels;
	static boolean[] selectedChannels;
	public static int bannerLevel;
	public static int qshiftLevel;
	public static byte[] dataBuffer;
	public static int ecuFamilyA;
	public static int ecuFamilyB;
	public static int ecuFamilyC;
	public static int ecuFamilyD;
	public static int ecuFamilyE;
	public static int currentGroup;
	static boolean[] flags;

	// Map properties
	public static String mapName;
	public static int[] paramIsBoolean;
	public static int[] paramScale;
	public static int[] paramMin;
	public static int[] paramMax;
	public static int[] paramValue;
	public static int[] paramDefaults;
	public static String bikeFilter;

	// Connection filter options
	static String[] deviceNames;
	static String[] parameterNames;

	private static String lastSavedPath;
	private static boolean initialized = false;
	static boolean cancelRequested = false;
	private static boolean exiting = false;
	public static boolean autoMode = false;
	public static boolean checksumEnabled = false;
	// -1 means no ECU is identified; startConnection, prepareReadback and a failed
	// OptionTable.load all set it back to this.
	public static int ecuId = -1;
	public static int baseValue = 0;
	public static int infoSourceIndex = 0;
	// Set by applyDeviceMode to 140, 100 or 120 depending on the ECU id.
	public static int frameLength = 120;
	// Also the exact length dataBuffer must have before saveDumpFile writes text into it; the text
	// fields sit at fixed distances back from this value.
	private static int bufferOffset = 12292;
	public static boolean eraseRequested = false;
	public static boolean checksumOk = true;
	public static boolean autoSync = true;
	private static boolean headerChanged = false;
	private static boolean dataChanged = false;
	private static boolean loadPending = false;

	Toast toast;
	private long pressTime;

	private MenuItem importItem;
	private MenuItem exportItem;
	private MenuItem glossaryItem;
	private MenuItem logMenuItem;
	private MenuItem clearItem;
	private MenuItem connectItem;
	private MenuItem errorItem;
	private MenuItem settingsItem;
	private MenuItem parametersItem;
	private MenuItem infoItem;

	float progressScale;
	String commandText;
	String description;
	String ecuInfo;
	String currentTitle;
	private File exportFile;
	private byte[] mapHeader;
	private byte[] cachedBlock;
	private boolean busy = false;
	long lastUpdateTime = 0L;

	// Shows the channel flags of the active bank. The second bank starts at index 6, so
	// enabledChannels needs at least offset plus selectedChannels.length entries.
	private void showDevicesDialog() {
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
		builder.setMultiChoiceItems(deviceNames, selectedChannels, new DeviceChoiceListener(this));
		builder.setCancelable(true);
		// Gets the same offset that was used for the copy above.
		builder.setPositiveButton(buttons[1], new DevicesOkListener(this, offset));
		builder.setNegativeButton(buttons[0], new DevicesCancelListener(this));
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
		int writable = OptionTable.writableMask;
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
			View view = ((LayoutInflater) getSystemService("layout_inflater")).inflate(layoutId, (ViewGroup) findViewById(rootId));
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
			TextView valueView = (TextView) view.findViewById(value0Id);
			valueView.setText(String.format(decimal ? "%.1f" : "%.0f", Float.valueOf((float) paramValue[0] / (decimal ? 10 : 1))));
			SeekBar bar = (SeekBar) view.findViewById(bar0Id);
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
				TextView valueView1 = (TextView) view.findViewById(value1Id);
				valueView1.setText(String.format(decimal1 ? "%.1f" : "%.0f", Float.valueOf((float) paramValue[1] / (decimal1 ? 10 : 1))));
				SeekBar bar1 = (SeekBar) view.findViewById(bar1Id);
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
				TextView valueView1 = (TextView) view.findViewById(value2Id);
				valueView1.setText(String.format(decimal1 ? "%.1f" : "%.0f", Float.valueOf((float) paramValue[2] / (decimal1 ? 10 : 1))));
				SeekBar bar1 = (SeekBar) view.findViewById(bar2Id);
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
				TextView valueView1 = (TextView) view.findViewById(value3Id);
				valueView1.setText(String.format(decimal1 ? "%.1f" : "%.0f", Float.valueOf((float) paramValue[3] / (decimal1 ? 10 : 1))));
				SeekBar bar1 = (SeekBar) view.findViewById(bar3Id);
				bar1.setMax((paramMax[3] - paramMin[3]) / paramScale[3]);
				bar1.setProgress((paramValue[3] - paramMin[3]) / paramScale[3]);
				bar1.setEnabled((writable & 8) > 0);
				bar1.setOnSeekBarChangeListener(new FourthSeekListener(this, valueView1, decimal1));
			}
			// With no writable bit set the dialog is read-only and offers no OK button.
			if (writable > 0) {
				builder.setPositiveButton("OK", new ParametersOkListener(this));
			}
			builder.setNegativeButton("Cancel", new ParametersCancelListener(this));
			if (deviceNames != null) {
				builder.setNeutralButton(devices, new ParametersDevicesListener(this));
			}
			builder.create();
			builder.show();
		}
	}

	// Loads the option table for the detected ECU and derives the session flags, code letters,
	// group and frame length from its id.
	private void applyDeviceMode() {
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

		if (OptionTable.load(ecuId, bikeFamily)) {
			baseValue = 0;
			infoSourceIndex = 0;
			columnIndexMap = OptionTable.columnMap;
			CommandScheduler.step = 0;
			updateFuelFlags();
			configureChannel(baseValue);
			ByteSearch.reset();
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
			selectGroup(currentGroup);
			brand = EcuSession.brandName(true);
			updateMenu();
		}
	}

	// Starts a fresh connection with no ECU identified. K-Line sends the first request at once;
	// other links only set startPending.
	private void startConnection() {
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
					commandScheduler.message(ErrorCode.ERR_FAILED), 0, 2, 2, 14);
			EcuSession.setMode(SessionMode.MODE_NULL);
		} else if (EcuSession.kLine)
			EcuSession.sendRequest(null, 0, readSize);		// K-Line
		else EcuSession.startPending = true;
	}

	// Puts back the block saved by prepareReadback, including the 256 bytes before start. Nothing
	// happens after an erase run, which leaves cachedBlock null.
	private void restoreBuffer() {
		if (cachedBlock != null) {
			// The layout low byte gives the start in 4 KiB units, e.g. 0x08 gives 0x8000.
			int start = (OptionTable.layoutTable[(int) (AddressTable.entries[ByteSearch.selectedIndex * 8 + 1] * 48L)] & 0xff) << 12;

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
			eraseRequested = readLong(mapHeader, 20, 4) != readLong(ByteSearch.header, 20, 4);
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
		int layout = OptionTable.layoutTable[(int) (AddressTable.entries[ByteSearch.selectedIndex * 8 + 1] * 48L)];
		int start = ((layout & 0xff) << 12) + skip;
		// Example: layout 0x40020 gives writeBlock 0x40000 (262144) and an erase length of 262144
		// - 131072 = 131072 bytes. Blocks below 128 KiB are raised to 131072.
		int writeBlock = 0x1ff000 & layout;
		if (writeBlock < 131072) {
			writeBlock = 131072;
		}
		ByteSearch.prepare((int) AddressTable.entries[ByteSearch.selectedIndex * 8 + 4], start, eraseRequested);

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
						dataBuffer[bufferOffset + i2 - 516] = (byte) String
								.valueOf(ecuInfo).charAt(i2);
				}

				// Store the description text in the file layout
				if ((description != null) && (description.length() > 0)) {
					// The description goes to bytes 12032 to 12287, leaving the last four bytes
					// untouched.
					for (; i1 < description.length() && i1 < 256; i1++)
						dataBuffer[bufferOffset + i1 - 260] = (byte) String
								.valueOf(description).charAt(i1);
				}
			} else {
				dataBuffer = null;
			}
			byte[] bytes = ByteSearch.encode(new StringBuilder(commandText), dataBuffer);
			fos = new BufferedOutputStream(new FileOutputStream(exportFile));
			fos.write(bytes);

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
					fos.flush();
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

		// Without those bits, a checksum-enabled map takes its size from sizeCodes[0] in 4 KiB
		// units, e.g. 0x40000 gives 64 units, 262144 bytes. If that is also 0, an empty file is
		// written.
		if (checksumEnabled && n == 0)
			n = ByteSearch.sizeCodes[0] >> 12;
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

		} catch (IOException e) {
			showAlert(null, null,
					e.getMessage().toString(), 0, 2, 2, 0);
		} finally {
			if (fos != null)
				try {
					fos.flush();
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
}

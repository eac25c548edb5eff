package com.ixtario;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

@SuppressLint({ "DefaultLocale", "HandlerLeak" })
public class MainActivity extends Activity implements Animation.AnimationListener {

	TextView percentView;
	Dialog progressDialog;
	ProgressBar progressBar;
	Animation animation;
	String deviceAddress;
	private String number;
	com.bluetooth.service.BluetoothLinkService bluetoothLink = null;
	int columnOffset;
	int savedVersionCode;
	public int ilogMode;
	String commandText;
	String description;
	String ecuInfo;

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
				int addr = TuneCodec.lookupIndex(b, 0x14, 3, AppKeys.tuneKey);
				// A failed key lookup rejects the whole file.
				if (addr < 0)
					return null;
				int paddr = (b[0x13] << 16) | (b[0x14] << 8);
				pcmData = TuneUtils.convertKeyedImage(pcmData, String.format("%x", (b[0x15] & 0xff) | paddr), addr, -2,
						AppKeys.tuneKey);
				pconv = true;
				if (pcmData != null)
					fileLength = pcmData.length;
			} else if (((readLittleEndian(pcmData, 0, 4) == 0x020000faL && fileLength == 0x050000))
					| ((readLittleEndian(pcmData, 0, 4) & ~0xf0000L) == 0x4b2000faL
							&& ((fileLength == 0x0d0000) | (fileLength == 0x0a0000)))) {
				// Reached for header 0x020000fa with length 0x50000, or a header matching
				// 0x4b2000fa with bits 16-19 ignored and length 0xd0000 or 0xa0000. Mode is 2 when
				// the 16-bit word at 0x160 is 0xb7b7, else 1 for images above 0x50000, else 0.
				pcmData = TuneUtils.convertImage(pcmData,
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
						mapName = String.format("%x", TuneUtils.mapCode(
								(pcmData[11] & 0xff) << 16 | (pcmData[12] & 0xff) << 8 | (pcmData[13] & 0xff)));
						// A mapCode result of 0 falls back to bytes 19..21.
						if (mapName.equals("0"))
							mapName = String.format("%x", (pcmData[19] & 0xff) << 16 | (pcmData[20] & 0xff) << 8
									| (pcmData[21] & 0xff));
					}
				} else {
					mapName = TuneUtils.readString(pcmData, 4, 0x10, true, false);
				}
				commandText = TuneUtils.readString(pcmData, 0x1e, nameLen, true, false);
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
				mpbuffer[0x1c] = (byte) blockCount;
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
						ecuInfo = TuneUtils.readString(dataBuffer, bufferOffset - 516, 256, true, true);
						description = TuneUtils.readString(dataBuffer, bufferOffset - 260, 256, true, true);
					}
					if (pcmData[0] == 'u') {
						int bb = TuneUtils.parseCode(mapName);
						// parseCode result: low 16 bits are the gauge index, the rest the byte
						// offset.
						gaugeIndex = 0xffff & bb;
						TuneState.byteOffset = bb >> 16;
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
		int[] sp2 = new int[5];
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
			sp2[0] = sharedPreferences.getInt("SENW0", 0);
			sp2[1] = sharedPreferences.getInt("SENW1", 0);
			sp2[2] = sharedPreferences.getInt("SENW2", 0);
			sp2[3] = sharedPreferences.getInt("SENW3", 0);
			sp2[4] = sharedPreferences.getInt("SENW4", 0);
		} catch (Exception ex) {
			if (verbose) {
				Log.e("MainActivity", Log.getStackTraceString(ex));
			}
		}
		// Modes above 2 are kept only when displayFlag is set.
		if (mode > 2 && !displayFlag)
			mode = 1;

		EcuConfig.ecuType = ecuType;
		TuneUtils.ecuVariant = (byte) (ecuType == 10 ? 2 : ecuType == 6 ? 1 : 0);
		parseEcuInfo();
		graphicMode = lightness == 1 ? true : false;
		deviceState = miles;
		gpsEnabled = gps == 1 ? true : false;
		tpmsMode = ltpms == 1 && mode == 1 && protocol == 1 && displayFlag;
		// Ones digit 1 selects miles, tens digit 1 the temperature unit: 11 sets both, 10 only
		// tempUnit.
		milesUnit = lun % 10 == 1;
		tempUnit = lun / 10 == 1;
		logEnabled2 = logger == 1 && displayFlag;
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
		for (int i = 0; i < sp2.length; i++) {
			if (sp2[i] != 0) {
				break;
			}
			test++;
		}
		if (test == sp2.length) {
			sp2[4] = 7;
		}
		bitMasks = sp;
		cellBitsFiltered = sp2;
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
		percentView = (TextView) progressDialog.findViewById(R.id.cur_pg_tv);
		percentView.setText("0 %");
		progressDialog.setOnKeyListener(new ProgressKeyListener(this));

		progressBar = (ProgressBar) progressDialog.findViewById(R.id.progress_bar);
		progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.green_progress));
		progressDialog.show();
	}

	static boolean verbose;
	static boolean tpmsMode;
	private static int channelCode;
	private static String[] sensorNames;
	private static int swipeMode;
	static int usbMode;
	static String brand;
	private static String connectedDeviceName;
	public static Context appContext;
	public static int gaugeIndex;
	static String ecuCodes;
	public static int[] bitMasks;
	public static int[] cellBitsFiltered;
	public static String[] bikeNames;
	public static int ecuType;
	public static int commandDelay;
	static boolean gpsEnabled;
	public static int ftdiMode;
	public static byte[] dataBuffer;
	public static int bleedStartValue;
	public static int sdkVersion;
	public static int protocol;
	public static boolean dataReady2;
	static boolean[] flags;
	public static String mapName;
	/**
	 * Channel numbers found in the last parsed data file, -1 for unused slots.
	 */
	public static int[] channelIndex2;
	public static String bikeFilter;
	private static String lastRomFile;
	private static boolean initialized = false;
	static boolean autoConnect = false;
	private static boolean active = false;
	private static boolean connectedFlag = false;
	public static boolean milesUnit = false;
	public static boolean tempUnit = false;
	public static boolean checksumEnabled = false;
	public static int mode = 0;
	public static int deviceState = 0;
	private static int bufferOffset = 12292;
	public static boolean graphicMode = false;
	public static boolean displayFlag = false;
	public static boolean logEnabled2 = false;
	private static boolean logEnabled = false;
	private static boolean boostActive = false;
	public static String statusText;
	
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
		channelIndex2 = new int[12];
		int channelCount = 0;
		String last_record[] = { "", "", "", "" };
		FileInputStream fis = null;
		BufferedReader bufferedReader = null;
		connectedDeviceName = "";
		String[][] outBuffer2 = null;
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
								// and index 8 == '1' sets dataReady2.
								connectedDeviceName = sample.substring(6, 7);
								dataReady2 = sample.substring(8, 9).equals("1");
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
				for (int l = 0; l < channelIndex2.length; l++)
					channelIndex2[l] = -1;
				for (int l = 0, j = 0; l < indexBuffer.length; l++) {
					if (indexBuffer[l] > 0) {
						countBuffer[j] = indexBuffer[l];
						channelIndex2[j] = l;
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
				outBuffer2 = new String[channelCount][];
				for (int i = 0; i < channelCount; i++)
					outBuffer2[i] = new String[connectedFlag ? recordCount : countBuffer[i]];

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
								outBuffer2[0][cdpc] = sample;
								// Connected mode keeps whole lines in one array and stops once it
								// is full.
								if (++cdpc == outBuffer2[0].length)
									break;
								continue;
							}
							String record = sample.substring(4, sample.length());
							int sep = sample.indexOf(";");
							if (sep > 0 && sep < record.length()) {
								// The value is the text after the first ';' following the
								// 4-character prefix.
								String value = record.substring(record.indexOf(";") + 1, record.length());
								int ind = indexOf2(channelIndex2, (short) Integer.parseInt(prefix));
								int channel = Integer.parseInt(prefix);
								if (ind >= 0) {
									switch (channel) {
									case 5:
										if (!last_record[0].equals(value)) {
											outBuffer2[ind][recordCountBuffer[ind]] = record;
											last_record[0] = value;
											recordCountBuffer[ind]++;
										}
										break;
									case 16:
									case 17:
										// Channels 16 and 17 share one last value, so each is
										// compared with whichever of the two came last.
										if (!last_record[1].equals(value)) {
											outBuffer2[ind][recordCountBuffer[ind]] = record;
											last_record[1] = value;
											recordCountBuffer[ind]++;
										}
										break;
									case 18:
										if (!last_record[2].equals(value)) {
											outBuffer2[ind][recordCountBuffer[ind]] = record;
											last_record[2] = value;
											recordCountBuffer[ind]++;
										}
										break;
									default:
										outBuffer2[ind][recordCountBuffer[ind]] = record;
										recordCountBuffer[ind]++;
									}
								}
							}
						}
					}
				}
			} else {
				bufferedReader = null;
				outBuffer2 = null;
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
		if (channelCount == 0 | outBuffer2 == null)
			channelCount = 0;
		if (channelCount < 1) {
			outBuffer2 = new String[1][1];
			outBuffer2[0][0] = channelCount == 0 ? "Empty" : "Error";
		}
		return outBuffer2;
	}
}

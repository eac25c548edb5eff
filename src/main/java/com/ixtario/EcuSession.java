/*
 * Drives one diagnostic session from link start-up to closing. setMode picks and sends a single
 * request for each mode. Each reply, parsed as K-line, CAN or TPMS text, is dispatched by service
 * in handleMessage, which sets the next mode. After start communication the chain runs seed, key
 * and identification, then nextJob, which picks a queued job (codes, clear, bleed, transfer,
 * tests, adjustments, parameter writes) or the next live-data poll. All state is static and shared
 * with MainActivity and EcuFrameParser, so there is one session at a time. holdSend and
 * sentSinceReply stop a reply from sending a request when another already went out since the
 * previous reply.
 */
package com.ixtario;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The ECU protocol engine and the session state. Everything is static: the constructor only hands
 * over the activity, the FTDI driver and the views, and fills the adapter init lists.
 *
 * Requests are KWP2000 (ISO 14230) service bytes. Over Bluetooth they go to the ELM327 as hex text
 * (the adapter adds the header set by ATSH and the checksum); over the FTDI cable they go out as
 * whole ISO 14230 frames (format 0x80|len, target, tester 0xF1, data, sum mod 256). Replies come
 * back as header + data + checksum on both paths (ATH1 on the ELM). Services used:
 * 81 start communication, 10 session, 27 01/02 seed and key, 1A identification, 21 LID live data,
 * 18 00 FF 00 read codes, 14 FF 00 clear codes, 23 read memory, 31 routines (erase, checksum, TPS
 * reset, bleed), 34/36/37 download, 3B write data by LID (date, settings), 11 01 reset, 3E 01
 * keep-alive, 82 stop communication. CAN lines (commands 1 and 3) carry the same service bytes as
 * ISO 15765 single frames; TPMS lines (0x600/0x602) are raw dashboard frames.
 */
public class EcuSession
{
	/**
	 * Set by the constructor and used by every method that reports to the screen, so the
	 * constructor must run before any request or reply is handled.
	 */
	@SuppressLint("StaticFieldLeak")
	static MainActivity activity;
	/**
	 * Only its getErrorMessage is used here, for the texts of the end and failure alerts; the
	 * cable itself is driven through FtdiModeControl's static members.
	 */
	static FtdiModeControl ftdiControl;
	static GaugeRpm rpmGauge;
	static StatusBar statusView;
	/**
	 * Decodes live values in decode and TPMS status frames in parseTpms; when it is null both are
	 * skipped.
	 */
	static EcuFrameParser frameParser;
	/**
	 * Copied once from MainActivity.debugLogging at construction, so later changes there do not
	 * reach it. It gates the stack traces of exceptions caught while parsing.
	 */
	static boolean debugLog;

	// --- session and link state ---
	public static EcuMode mode = EcuMode.MODE_NULL;
	// A second name for mode (written by MainActivity on its own); setMode keeps both equal.
	public static EcuMode currentMode = EcuMode.MODE_NULL;
	/**
	 * pendingRequests is 1 from the moment transmit stores a request until processData takes a
	 * reply, and 0 otherwise; blockSize is the transfer block length last given to sendRequest.
	 */
	public static int step, sessionType, requestType, frameCount, pendingRequests, pendingBlocks, progress, blockSize;
	/**
	 * initTiming is the milliseconds of each fast-init phase; targetAddress takes the 5-baud
	 * address in startInit; initFlags keeps the first key byte the ECU reported at start-up.
	 */
	public static int headerSize = 5, targetAddress = 247, addressOffset, initFlags, initMode, initTiming = 25;
	/**
	 * ymdState picks the step sendYmdStep sends on a resend (0 the date write, 2 the reset);
	 * tpmsStep counts the wheel ids found, reaching 2 with front and rear and 3 once they are
	 * shown.
	 */
	public static int recoverCount, ymdState, dtcCount, tpmsStep, tableIndex, g2MoveTo, writeMode, serviceSelection;
	public static int ecuId, ecuType, nutType, statusMode, channelOffset, currentBank, currentBankBase;
	public static int blockIndex, blockCount, blockAddress, blockLength, counter, listState, modeSelection, deviceVersion, unitSystem;
	public static int rpmRange = 12000;
	public static byte bank;
	/**
	 * sessionOpen turns true on every reply message and false on MODE_NULL, stop communication and
	 * an ECU reset.
	 */
	public static boolean sessionOpen, sessionStarted, kLineReady, keepAlive = true, extendedAddressing, rawFraming;
	public static boolean extendedData, dataReady, verified, synced, pollingActive, loggingActive, refreshNeeded;
	public static boolean dualLayout, lambdaLayout, altLayout, fastInit, fastInitAlt, fastMode, slowBaud, slowInitSelected;
	public static boolean autoInit, initRetry, altProtocol, resendEnabled = true, stopOnTimeout, resumeSupported = true;
	/**
	 * securityUnlocked is set only in accessGranted and cleared by a new init, a refused 27 and an
	 * ECU reset, so a write after a reset asks for the seed again.
	 */
	public static boolean securityUnlocked, seedReceived, seedRequested, seedRetry, recovering, dtcCleared;
	/**
	 * transferActive spans startTransfer to endTransfer; writeConfirmed together with writePending
	 * or flashPending makes the next transfer a write, otherwise it is a read.
	 */
	public static boolean programActive, uploadActive, downloadActive, retryAllowed = true, completed, startPending;
	public static boolean reading, writing, writePending, flashPending, verifyPending, transferActive, writeConfirmed;
	public static boolean dumpActive, tuneActive, taskActive, bankSelected, debugPending, dirty, testFinished;
	public static boolean busy, locked, paused, warrantyWarning, rawMode, lineMode, walbroMode, isWalbro, breakMode;
	public static boolean cancelRequested, commandPending, promptActive, promptAccepted, rememberChoice, resetRequested;
	public static boolean modeAvailable, modeEnabled, fastBlink, absActive, absMode, absReady;
	public static boolean fiActive, fiPending, fiStored, fiMode, basicMode, extendedMode, extendedSensors = true;
	public static boolean loggingSupported = true, injectionMode, uCodeMode, largeMap, sevenSmMode, sevenSmAltMode;
	public static boolean restrictedResets, limitedResets, reducedResets, isSagem, hideSerial, catalogRequired;
	public static boolean checksumEcu, crcEcu, signedEcu, shortChecksum, skipCompare, wideBlockEcu, wideBlockVariant;
	public static boolean canBus, kLine = true, standardEcu, earlyEcu, extraMode, ecu14Or15, ecu3To4Or7, ecuRange8To12;
	public static boolean ecuGroup28h, ecuGroup40h, ecuGroup46h, ecuGroup48h, ecuGroup50hOr400h, ecuGroup70h;
	public static boolean ecuGroupB4h, ecuGroupB8h, ecuGroupBCh, ecuGroup800h, ecuGroup1000h, ecuGroup1200h;
	public static boolean ecuGroup1400h, ecuGroup1800h, ecuGroup1A00h, ecuGroup2000h, ecuGroup2080h, ecuGroup20A0h;
	public static boolean ecuGroup2100h, ecuGroup2180h, ecuHas3000hBits;

	// --- request flags set by MainActivity.applyMode ---
	public static boolean dumpRequest, readRequest, queryRequest, fullReadRequest, eraseRequest, checkRequest;
	public static boolean verifyRequest, writeRequest, bleedRequest, flashRequest, resetRequest, lockRequest;
	public static boolean testRequest, adaptRequest, clearRequest, learnRequest, calibRequest, pendingFlag;

	// --- live data layout flags read by EcuFrameParser (KWP replies use the nibble-length layout) ---
	public static boolean longPidHeader, littleEndianValue, nibbleLengthHeader = true, singleBytePid;
	public static boolean offsetPidHigh, extendedPids, nativeScaling, nativeScalingSecondary;
	public static boolean ecuProfileOne, ecuProfileTwo, ecuProfileThree, ecuProfileFour;
	public static boolean ecuProfileFive, ecuProfileSix, ecuProfileSeven, ecuProfileEight;
	public static int[] rawChannels = new int[32];

	// --- brand flags (setBrand) ---
	public static boolean isDucati, isEagle, isMorini, isGilera, isKawasaki, isAprilia, isApriliaRsv;
	public static boolean isApriliaTuono, isApriliaShiver, isApriliaDorsoduro, isApriliaVariant2, isApriliaVariant3;
	public static boolean isApriliaVariant4, isApriliaVariant5, isBenelli, isBenelliWithPowerLamp, hasPowerIcon;
	public static boolean isKtm, isHusqvarna, isCcm, isBmw, isTriumph;
	// Two-letter codes in the order of the flags above; the brand string is code + factor + length.
	static final String[] BRANDS = { "DU", "EA", "MO", "GI", "KA", "AP", "AR", "AT", "AS", "AD", "A2", "A3",
			"A4", "A5", "BE", "BP", "PW", "KT", "HU", "CC", "BM", "TR" };
	/**
	 * Empty until setBrand finds a code, and getBrand then reports "00".
	 */
	static String brandCode = "";

	// Identification: 62 type, 63 VIN, 64 serial, 65 map name, 66 downloads, 68 date, 72 checksum,
	// 85 second map. values and valueStrings are the same array.
	public static String[] info = new String[128];
	/**
	 * info[65] starts as a string rather than null, so applyIdent copies a map name even when the
	 * ECU reported none.
	 */
	static
	{
		info[65] = "";
	}
	public static String[] values = info;
	public static String[] valueStrings = info;
	public static String referenceCode = "";
	public static byte[] ecuCode = new byte[8];
	public static byte[] buffer = new byte[256];

	// per-family tables read through the instance (MainActivity.ecuSession)
	int[] bankCodes = { 0x00, 0x40, 0x80, 0xC0, 0x100, 0x140, 0x180, 0x1C0, 0x200, 0x240, 0x280, 0x2C0 };
	/**
	 * 0x78 entries make five family blocks of 0x18; resetCodes below holds five blocks of 12.
	 */
	int[] testCodes = new int[0x78];
	int[] resetCodes = new int[0x3C];

	// --- engine internals ---
	static final int ECU_ADDRESS = 0x10, TESTER = 0xF1;
	// identification options and where they land in info[]; 0x91 is the ECU id (2 bytes)
	static final int[] IDENT_OPTIONS = { 0x91, 0x97, 0x90, 0x8C, 0x94, 0x99, 0x9C };
	/**
	 * Parallel to IDENT_OPTIONS. -1 routes the reply to ecuId, 68 is read as a BCD date, 66 as a
	 * big-endian count, and any other slot as text.
	 */
	static final int[] IDENT_SLOTS = { -1, 62, 63, 64, 65, 68, 66 };
	// live data LIDs: rpm, tps, coolant, air, speed, gear, neutral, AFR, battery, TPS raw
	static final int[] DASH_LIDS = { 0x30, 0x34, 0x33, 0x32, 0x53, 0x82, 0x81, 0x3C, 0x45, 0x80 };
	// added on the adjustment page (CO trim, Sagem or Walbro CO/IACV/LTFT, Walbro CGI) and on the
	// sensor page (advance, load, lambda, injection)
	static final int[] ADJUST_LIDS = { 0x3D, 0x49, 0x4A, 0x47, 0x64 };
	static final int[] SENSOR_LIDS = { 0x35, 0x44, 0x46, 0x48, 0x4B, 0x4C, 0x4F, 0x50 };
	/**
	 * Routine ids of service 31. routineDone dispatches on them, and takes any other id as the
	 * adjust routine that is running.
	 */
	static final int ABS_LID = 0x01, RID_ERASE = 0x02, RID_CHECKSUM = 0x03, RID_TPS = 0x05, RID_BLEED = 0x20;
	/**
	 * LID_PARAM + i is where Walbro parameters 4 to 7 are written, the ones PARAM_LIDS does not
	 * cover.
	 */
	static final int LID_DATE = 0x99, LID_PARAM = 0x60;
	// LIDs of the parameters 0 Sagem CO, 1 IACV, 2 LTFT, 3 CO trim
	static final int[] PARAM_LIDS = { 0x49, 0x4A, 0x47, 0x3D };
	/**
	 * The last request transmit built, held back or not. resendRequest and noReply send it again,
	 * and downloadAcknowledged takes the block length from it.
	 */
	static byte[] lastRequest;
	// running actuator test (KWP 30 io control) and routine of the TPS reset or adjust list
	static int testCode = -1, routineId = RID_TPS;
	/**
	 * Milliseconds between the reply to an actuator test and testEnd closing its dialog.
	 */
	static final int TEST_TIME = 3000;
	/**
	 * Posted on pollHandler by testReply; it only dismisses the dialog through the activity.
	 */
	static final Runnable testEnd = new Runnable()
	{
		@Override
		public void run()
		{
			activity.dismissTestDialog();
		}
	};
	/**
	 * Copied from testFinished when the 30 request is sent, so testReply knows whether the reply
	 * answers a stop even if testFinished changes meanwhile.
	 */
	static boolean testStopping;
	/**
	 * identIndex steps through IDENT_OPTIONS and lidIndex through pageLids(); retries counts
	 * unusable replies in a row; bleedSent is the bleed step last sent (-1 before any);
	 * transferPos..transferEnd is what remains to move; transferChunk is the block length allowed
	 * by the 74 reply (0 when none).
	 */
	static int identIndex, lidIndex, retries, seed, bleedSent = -1, transferPos, transferEnd, transferChunk;
	/**
	 * Wall-clock start of the transfer, passed to updateProgress with every block.
	 */
	static long transferStart;
	/**
	 * holdSend makes transmit only store a request; sentSinceReply records that a new request went
	 * out since the last reply, and processData turns it into holdSend for the length of one
	 * reply.
	 */
	static boolean identified, holdSend, sentSinceReply, readJob, writeJob;
	/**
	 * Created on the main looper by the constructor; it times the pause between live-data cycles
	 * and the end of an actuator test.
	 */
	static Handler pollHandler;
	/**
	 * Posted by nextJob after MainActivity.pollDelay, which has already set mode to the live mode;
	 * if another mode took over during the wait, the check below lets the cycle lapse.
	 */
	static final Runnable nextCycle = new Runnable()
	{
		@Override
		public void run()
		{
			// nothing else went out meanwhile: the engine's own next request
			if (pendingRequests == 0 && (mode == EcuMode.MODE_READ_SENSORS || mode == EcuMode.MODE_WALBRO_TPS))
			{
				readSensors(false, lidIndex);
				sentSinceReply = false;
			}
		}
	};
	/**
	 * Values from setParameter, indexed 0 to 7. paramMask has bit i set while params[i] waits to
	 * be written, and sendParameter clears one bit per request.
	 */
	static int[] params = new int[8];
	static int paramMask;
	// Region of ByteSearch.memory read or written, from mapStart to transferEnd; ECU addresses are
	// image offsets. A read takes the calibration area (the image's last 64 KiB, as TableData
	// lays it out), a write the flash set-up of ByteSearch when there is one.
	public static int mapStart;
	/**
	 * Range of the erase routine. startTransfer takes ByteSearch's erase range when it is
	 * non-empty, otherwise the transfer region.
	 */
	static int eraseFrom, eraseTo;
	// CAN multi-frame reception (ISO 15765 first/consecutive frames)
	static byte[] canData;
	/**
	 * canLength comes from the first frame and canPos counts the bytes received so far; canData
	 * goes back to null once a message is complete, so consecutive frames without a first frame
	 * are ignored.
	 */
	static int canLength, canPos;

	/**
	 * Must run before any other member is used. It sets the static references and fills
	 * MainActivity's init lists, and a second instance replaces all of them.
	 */
	public EcuSession(MainActivity mainActivity, FtdiModeControl control, GaugeRpm gaugeRpm, StatusBar statusBar,
			EcuFrameParser parser)
	{
		activity = mainActivity;
		ftdiControl = control;
		rpmGauge = gaugeRpm;
		statusView = statusBar;
		frameParser = parser;
		debugLog = MainActivity.debugLogging;
		// The main looper runs the delayed poll and the test end on the UI thread, together with
		// the activity calls they make.
		pollHandler = new Handler(Looper.getMainLooper());
		// storeCodes hands loadLabels whole P/C/B/U code names: no prefix before the lookup
		MainActivity.hardwareId = "";
		// Test ids per family block (0x18 each), 0xFF where a family has no such test; reset
		// routine ids per block of 12.
		for (int i = 0; i < testCodes.length; i++)
			testCodes[i] = (i % 0x18) < 12 ? 0x10 + i % 0x18 : 0xFF;
		// Reset ids repeat 0x40 to 0x4B in each block, so entry 13 is 0x41. In testCodes above,
		// entry 0x1D gives 0x10 + 5 = 0x15 and entry 0x24 gives 0xFF.
		for (int i = 0; i < resetCodes.length; i++)
			resetCodes[i] = 0x40 + i % 12;
		// Adapter init lists, one reply each; the last entry is the first ECU request, whose reply
		// carries the bus-init header that MainActivity.handleResponse checks. STI asks an STN
		// adapter its firmware (a plain ELM327 answers "?"), which editMode is set from.
		mainActivity.defaultCommands = new String[] { "ATE0", "ATL0", "ATH1", "STI", "ATSP3", "ATSH68D1F1", "2701" };
		mainActivity.commandSet1 = new String[] { "ATE0", "ATL0", "ATH1", "STI", "ATSP7", "ATCAF0", "ATSHDAD5F1", "021003" };
		mainActivity.commandSet1Alt = new String[] { "ATE0", "ATL0", "ATH1", "STI", "ATSP7", "ATCAF0", "ATSHDAD5F1", "021081" };
		mainActivity.commandSet2 = new String[] { "ATE0", "ATL0", "ATH1", "STI", "ATSP5", "ATSH81D5F5", "81" };
		mainActivity.commandSet3 = new String[] { "ATE0", "ATL0", "ATH1", "STI", "ATSP6", "ATCAF0", "ATSH7E0", "ATCRA7E8", "0227010000000000" };
		mainActivity.commandSet4 = new String[] { "ATE0", "ATL0", "ATH1", "STI", "ATSP5", "ATSH8111F1", "81" };
		mainActivity.commandSet5 = new String[] { "ATE0", "ATL0", "ATH1", "STI", "ATSP5", "ATSH8110F1", "81" };
		mainActivity.commandSet6 = new String[] { "ATE0", "ATL0", "ATH1", "STI", "ATSP5", "ATSH8101F1", "81" };
		mainActivity.commandSet8 = new String[] { "ATE0", "ATL0", "ATH1", "STI", "ATSP3", "ATSH68D2F1", "1800FF00" };
		mainActivity.commandSet11 = new String[] { "ATE0", "ATL0", "ATH1", "STI", "ATS0", "ATSP6", "ATCAF0", "ATSH6F4", "ATCRA704", "0D" };
		mainActivity.commandSet14 = new String[] { "ATE0", "ATL0", "ATH1", "STI", "ATS0", "ATSP6", "ATCAF0", "ATSH6F4", "ATCRA602", "0D" };
		mainActivity.commandSet16 = new String[] { "ATE0", "ATL0", "ATH1", "STI", "ATS0", "ATSP6", "ATCAF0", "ATSH6F4", "ATCRA600", "0D" };
		mainActivity.commandSet20 = new String[] { "ATE0", "ATL0", "ATH1", "STI", "ATSP5", "ATSH81D5F5", "1A80" };
	}

	/**
	 * Seed/key rule of the security access (27 01 / 27 02), which the ECU stand-in uses too:
	 * rotate the 16-bit seed left by 3 and XOR 0x5A5A. A seed of 0 means the ECU is already unlocked and no key is sent.
	 */
	public static int keyFromSeed(int seed)
	{
		// Masking first keeps the rotation within 16 bits whatever the caller passes; bits shifted
		// past bit 15 are dropped by the final mask.
		seed &= 0xFFFF;
		// Example: seed 0x1234 shifted left by 3 is 0x91A0, and its top three bits (0) come round
		// to the bottom; 0x91A0 ^ 0x5A5A gives the key 0xCBFA.
		return (((seed << 3) | (seed >>> 13)) ^ 0x5A5A) & 0xFFFF;
	}

	// ---------------------------------------------------------------------------------------
	// modes and requests

	public static void setEcuMode(EcuMode newMode)
	{
		setMode(newMode);
	}

	// Enters a mode and sends its request. The timeout handler calls it again with the same mode
	// to resend. While the adapter's own bus-init request is out, that request stands for it.
	public static void setMode(EcuMode newMode)
	{
		mode = currentMode = newMode;
		// Recomputed on every mode change, so ABS handling follows MainActivity.currentCommand 8
		// over Bluetooth and is off on the FTDI cable.
		absMode = MainActivity.btConnected && MainActivity.currentCommand == 8;
		// FtdiModeControl's tick count starts again from 0 with each mode, as it does with each
		// request sent.
		FtdiModeControl.tickCount = 0;
		// MODE_NULL sends nothing. It drops the pending count and the identification, so the next
		// session reads the ECU identity again.
		if (newMode == EcuMode.MODE_NULL)
		{
			pendingRequests = 0;
			sessionOpen = identified = false;
			// a transfer the session drops (lost link, timeouts given up) is interrupted
			if (transferActive)
				failTransfer(EcuResultCode.INTR_LOST);
			return;
		}
		// the request is only kept for resending when it went out as the last init entry
		boolean held = holdSend;
		holdSend |= MainActivity.btConnected && MainActivity.awaitingBusInit;
		// a new adapter init: a request of the link before it (lost with its reply) is not out
		sentSinceReply &= !holdSend;
		sendModeRequest(newMode);
		// holdSend goes back to the caller's value, so the bus-init hold applies only to this one
		// request.
		holdSend = held;
	}

	static void sendModeRequest(EcuMode newMode)
	{
		switch (newMode)
		{
		case MODE_INIT:
			send(0x81);
			break;
		case MODE_SESSION:
			// Only a write job asks for session 0x85; a read or live session asks for 0x81.
			send(0x10, writeJob ? 0x85 : 0x81);
			break;
		case MODE_SEED:
			seedRequested = true;
			seedReceived = false;
			send(0x27, 0x01);
			break;
		case MODE_ACCESS:
			// handleMessage goes straight to accessGranted for seed 0. send keeps the low byte of
			// each int, so key >> 8 and key give the high and low key bytes.
			int key = keyFromSeed(seed);
			send(0x27, 0x02, key >> 8, key);
			break;
		case MODE_READ_IDENT:
			// identIndex stays below IDENT_OPTIONS.length because storeIdent wraps it to 0 after
			// the last option.
			send(0x1A, IDENT_OPTIONS[identIndex]);
			break;
		case MODE_READ_ACTIVE:
			// actuator test on (07 = short-term adjustment, 01) or handed back to the ECU (00)
			testStopping = testFinished;
			if (testFinished)
				send(0x30, testCode, 0x00);
			else
				send(0x30, testCode, 0x07, 0x01);
			break;
		case MODE_READ_SENSORS:
		case MODE_WALBRO_TPS:
			if (absMode)
				send(0x21, ABS_LID);
			else
				send(0x21, currentLid());
			break;
		case MODE_READ_CODES:
		case MODE_ABS_DTC:
			// The engine and the ABS unit both answer with 58, which storeCodes splits by absMode.
			send(0x18, 0x00, 0xFF, 0x00);
			break;
		case MODE_CLEAR_CODES:
		case MODE_ABS_CLR_DTC:
			send(0x14, 0xFF, 0x00);
			break;
		case MODE_BLEEDING:
			// The bleed step from MainActivity is the routine's argument; nextJob stores it in
			// bleedSent so that each step goes out once.
			send(0x31, RID_BLEED, MainActivity.bleedStep);
			break;
		case MODE_ECU_ALIVE:
			send(0x3E, 0x01);
			break;
		case MODE_SELF_LEARN:
			send(0x31, routineId);
			break;
		case MODE_READ_MEM:
		case MODE_READ_BLOCK:
			// A three-byte address followed by the length. chunk() caps the length at the bytes
			// left, so the last read ends at transferEnd; 64 KiB in 32-byte blocks takes 2048
			// reads.
			send(0x23, transferPos >> 16, transferPos >> 8, transferPos, chunk());
			break;
		case MODE_ERASE_MEM:
			// 24-bit start and end, high byte first; the 71 02 reply leads on to the download
			// request.
			send(0x31, RID_ERASE, eraseFrom >> 16, eraseFrom >> 8, eraseFrom, eraseTo >> 16, eraseTo >> 8, eraseTo);
			break;
		case MODE_REQ_DOWNLOAD:
			// The length of what remains, so a write resumed after a K-line recovery asks for the
			// download from the block it stopped at.
			int length = transferEnd - transferPos;
			send(0x34, transferPos >> 16, transferPos >> 8, transferPos, 0x00, length >> 16, length >> 8, length);
			break;
		case MODE_DOWNLOAD:
			sendBlock();
			break;
		case MODE_DOWNLOAD_EXIT:
			send(0x37);
			break;
		case MODE_QUERY_PROG:
			// Asks the ECU for its checksum of the whole written region; routineDone compares it
			// with regionSum.
			send(0x31, RID_CHECKSUM, mapStart >> 16, mapStart >> 8, mapStart,
					transferEnd >> 16, transferEnd >> 8, transferEnd);
			break;
		case MODE_WRITE_DATE:
		case MODE_UPDATE_YMD:
			// ymdState decides the step, so a resend through setMode repeats the step that is
			// waiting for its reply.
			sendYmdStep(ymdState);
			break;
		case MODE_INSTR_WRITE:
			// Sends at most one parameter write, or moves on with nextJob when none is left.
			sendParameter();
			break;
		case MODE_ECU_RESET:
			send(0x11, 0x01);
			break;
		case MODE_CLOSE_SESSION:
			send(0x82);
			break;
		case MODE_TPMS:
		case MODE_TPMS_STATUS:
			// TPMS mode only asks the adapter for the next dashboard frame.
			send(0x0D);
			break;
		default:
			break;
		}
	}

	/**
	 * transmit finds the request equal to lastRequest, so the resend does not count as a new
	 * exchange.
	 */
	public static void resendRequest()
	{
		if (lastRequest != null)
			transmit(lastRequest);
	}

	/**
	 * Each int is cut to its low byte, so callers pass shifted values without masking; for example
	 * 0x12345 >> 8 is sent as 0x23.
	 */
	static void send(int... data)
	{
		byte[] request = new byte[data.length];
		for (int i = 0; i < data.length; i++)
			request[i] = (byte) data[i];
		transmit(request);
	}

	// Sends the service bytes over the link in use. A request made while a reply is handled and
	// another request already went out for it is kept for resending only.
	static void transmit(byte[] request)
	{
		// a timeout's resend is the request still waiting for its reply, not a next one
		boolean resend = java.util.Arrays.equals(request, lastRequest);
		lastRequest = request;
		// Set even when the request is held back, so nextCycle and confirmWrite still see an
		// exchange open.
		pendingRequests = 1;
		FtdiModeControl.tickCount = 0;
		if (holdSend)
			return;
		// A resend leaves sentSinceReply as it was; only a new request makes the next reply hold
		// back its follow-up.
		sentSinceReply |= !resend;
		if (MainActivity.btConnected)
		{
			StringBuilder text = new StringBuilder();
			int cmd = MainActivity.currentCommand;
			boolean can = cmd == 1 || cmd == 3;
			// CAN requests go out as ISO 15765 single frames padded to 8 bytes (ATCAF0).
			if (can)
				text.append(String.format("%02X", request.length));
			for (byte b : request)
				text.append(String.format("%02X", b & 0xFF));
			// Example: request 21 30 becomes 02 21 30 followed by five 00 pairs, which is one
			// length byte, two data bytes and five pad bytes, eight in all.
			if (can)
				for (int i = request.length + 1; i < 8; i++)
					text.append("00");
			activity.sendCommand(text.toString(), false);
		}
		else if (FtdiModeControl.ftDevice != null)
		{
			FtdiModeControl.sendData(buildFrame(request), -1, true, false);
		}
	}

	// ISO 14230 frame: 0x80|len (or 0x80 plus a length byte above 63), target, tester, data, sum.
	static byte[] buildFrame(byte[] data)
	{
		boolean longFrame = data.length > 63;
		int header = longFrame ? 4 : 3;
		// Example: data 21 30 gives 82 10 F1 21 30 D4, six bytes; 64 data bytes give 80 10 F1 40,
		// the data and a sum byte, 69 bytes.
		byte[] frame = new byte[data.length + header + 1];
		frame[0] = (byte) (longFrame ? 0x80 : 0x80 | data.length);
		frame[1] = (byte) ECU_ADDRESS;
		frame[2] = (byte) TESTER;
		if (longFrame)
			frame[3] = (byte) data.length;
		System.arraycopy(data, 0, frame, header, data.length);
		frame[frame.length - 1] = (byte) checksum(frame, 0, frame.length - 1);
		return frame;
	}

	/**
	 * Sum of the unsigned bytes modulo 256. It builds the last byte of outgoing frames and checks
	 * the last byte of replies, over start to start + length - 1.
	 */
	static int checksum(byte[] data, int start, int length)
	{
		int sum = 0;
		for (int i = start; i < start + length; i++)
			sum += data[i] & 0xFF;
		return sum & 0xFF;
	}

	// Raw request from MainActivity. With no data it starts the memory transfer of the session
	// (a read, or the write once confirmed) with blocks of length bytes.
	public static void sendRequest(byte[] data, int offset, int length)
	{
		if (data != null)
		{
			byte[] request = new byte[length];
			System.arraycopy(data, offset, request, 0, length);
			transmit(request);
			return;
		}
		// A length of 0 or less keeps the block size set earlier.
		if (length > 0)
			blockSize = length;
		// Without a session, or with an exchange under way, the transfer starts when the session
		// is up or the live-data cycle ends.
		startPending = !sessionOpen || pendingRequests > 0;
		// Otherwise startPending waits for nextJob, which every exchange cycle ends in.
		if (!startPending)
			startTransfer();
	}

	// ---------------------------------------------------------------------------------------
	// K-line start-up over the FTDI cable

	// 5-baud address init: DelayedRunnable shifts the address out through the break state, then
	// waits for 0x55 KB1 KB2.
	public static void startInit(int address)
	{
		mode = currentMode = EcuMode.MODE_INIT;
		fastMode = false;
		sessionOpen = false;
		securityUnlocked = false;
		FtdiModeControl.tickCount = 0;
		targetAddress = address;
		// initMode 1 makes processFrame expect 0x55 KB1 KB2, 2 makes it wait for the inverted
		// address, and 0 is the normal exchange.
		initMode = 1;
		// The bit timing runs in DelayedRunnable on a thread of its own, so this call returns at
		// once.
		new Thread(new DelayedRunnable(address)).start();
	}

	public static void startSlowInit()
	{
		startInit(slowInitSelected ? 0x55 : 0x33);
	}

	// ISO 14230 fast init: 25 ms low, 25 ms high, then StartCommunication.
	public static void startFastInit()
	{
		sessionOpen = false;
		securityUnlocked = false;
		initMode = 0;
		// Each sleepMs blocks the calling thread: 50 ms in all with the default initTiming of 25,
		// or 75 with fastInitAlt.
		FtdiModeControl.setBreakState((byte) 0);
		FtdiModeControl.sleepMs(initTiming);
		FtdiModeControl.setBreakState((byte) 1);
		FtdiModeControl.sleepMs(fastInitAlt ? initTiming * 2 : initTiming);
		// fastInitAlt lengthens the high phase of one init only.
		fastInitAlt = false;
		setMode(EcuMode.MODE_INIT);
		// StartCommunication opens a new exchange, not a resend: its reply's follow-up goes out
		sentSinceReply = false;
	}

	public static void initCommunication(boolean restart)
	{
		// restart forgets the identification, so the chain after access reads the ECU identity
		// again; without it, a session still marked identified goes to nextJob after access.
		if (restart)
		{
			identified = false;
			identIndex = 0;
		}
		recovering = false;
		if (fastInit)
			startFastInit();
		else
			startSlowInit();
	}

	// ---------------------------------------------------------------------------------------
	// replies

	// FTDI path: one frame from SerialReaderThread (the echo already skipped).
	public static void processFrame(byte[] data, int start, int length, boolean echoPending)
	{
		if (mode == EcuMode.MODE_INIT && initMode == 1 && length == 3 && (data[start] & 0xFF) == 0x55)
		{
			// 5-baud init: answer KB2 inverted, the ECU answers the address inverted
			initFlags = data[start + 1] & 0xFF;
			FtdiModeControl.sendData(new byte[] { (byte) ~data[start + 2] }, 1, true, false);
			initMode = 2;
			return;
		}
		// Any single byte is taken as the inverted address; its value is not checked.
		if (mode == EcuMode.MODE_INIT && initMode == 2 && length == 1)
		{
			initMode = 0;
			sessionOpen = kLineReady = true;
			// This request goes out outside processData, so sentSinceReply is cleared after it.
			// Left set, the 67 reply would find a request already out and only store the key
			// request.
			setMode(EcuMode.MODE_SEED);
			sentSinceReply = false;
			return;
		}
		// Walbro sensor frames go straight to EcuFrameParser, past the K-line parser, the pending
		// count and the retries.
		if (mode == EcuMode.MODE_WALBRO_SENSORS)
		{
			EcuFrameParser.parseFrame(data, start, ecuType);
			return;
		}
		processData(data, start, length, echoPending);
	}

	/**
	 * Returns false, with nothing handled, for a frame shorter than 4 bytes or one whose last byte
	 * is not the sum of the others; otherwise the frame goes to processData and the result is
	 * true.
	 */
	public static boolean checkFrame(byte[] data, int start, int length)
	{
		if (length < 4 || checksum(data, start, length - 1) != (data[start + length - 1] & 0xFF))
			return false;
		processData(data, start, length, false);
		return true;
	}

	// Bluetooth path: the adapter text as bytes (all lines joined). Also the end of processFrame.
	// A request sent since the last reply (by MainActivity or the timeout handler) is already
	// the next one, so the request this reply leads to is then only kept for resending.
	public static void processData(byte[] data, int start, int length, boolean echoPending)
	{
		holdSend = sentSinceReply;
		sentSinceReply = false;
		// The reply closes the exchange; a request sent while it is handled sets pendingRequests
		// back to 1.
		pendingRequests = 0;
		boolean handled;
		try
		{
			// cmd is 0 on the cable, so cable replies always go to the K-line parser except in
			// TPMS mode; command 1 lines carry a 4-byte id and command 3 lines a 2-byte one.
			int cmd = MainActivity.btConnected ? MainActivity.currentCommand : 0;
			if (mode == EcuMode.MODE_TPMS || mode == EcuMode.MODE_TPMS_STATUS)
				handled = parseTpms(data, start, length);
			else if (cmd == 1 || cmd == 3)
				handled = parseCan(data, start, length, cmd == 1 ? 4 : 2);
			else
				handled = parseKLine(data, start, length);
		}
		catch (RuntimeException e)
		{
			if (debugLog)
				Log.e("EcuSession", Log.getStackTraceString(e));
			// A reply that throws while it is parsed (for example an index past a short message)
			// counts as unusable and takes the retry path.
			handled = false;
		}
		// One handled reply clears the retry count; an unusable one retries only while a mode is
		// set and there is a request to resend.
		if (handled)
			retries = 0;
		else if (mode != EcuMode.MODE_NULL && lastRequest != null)
			noReply();
		// only requests sent between two replies count for the next one
		holdSend = false;
		sentSinceReply = false;
	}

	// No usable reply: resend a few times, then give the mode up as the timeout handler does.
	static void noReply()
	{
		// retries 0, 1 and 2 resend; the fourth unusable reply in a row ends the transfer, or the
		// mode when no transfer runs.
		if (retries++ < 3)
		{
			resendRequest();
			return;
		}
		retries = 0;
		if (transferActive)
			failTransfer(EcuResultCode.ERR_FAILED);
		else
			setMode(EcuMode.MODE_NULL);
	}

	/**
	 * Walks the text as back-to-back frames. A frame whose sum matches goes to handleMessage, a
	 * frame with a bad sum is skipped by its own length, and a frame running past the end stops
	 * the walk.
	 */
	static boolean parseKLine(byte[] data, int start, int length)
	{
		int pos = start, end = start + length;
		boolean handled = false;
		// Four bytes are the smallest frame: a three-byte header and the sum.
		while (end - pos >= 4)
		{
			int format = data[pos] & 0xFF, header = 3, count;
			if ((format & 0xC0) == 0x40)
			{
				// ISO 9141 header (48 6B xx): no length, one frame to the end
				count = end - pos - 4;
			}
			else
			{
				// The length is in the low six bits of the format byte; 0 there means a fourth
				// header byte holds it.
				count = format & 0x3F;
				if (count == 0)
				{
					count = data[pos + 3] & 0xFF;
					header = 4;
				}
			}
			// Example: format 0x83 gives 3 + 3 + 1 = 7 bytes; format 0x80 with length byte 0x45
			// gives 4 + 69 + 1 = 74.
			int total = header + count + 1;
			// A zero length or a cut-off frame ends the walk; frames already handled still count.
			if (count < 1 || pos + total > end)
				break;
			if (checksum(data, pos, total - 1) == (data[pos + total - 1] & 0xFF))
			{
				byte[] message = new byte[count];
				System.arraycopy(data, pos + header, message, 0, count);
				handleMessage(message);
				handled = true;
			}
			pos += total;
		}
		return handled;
	}

	// CAN lines: idLength id bytes then 8 data bytes per line, ISO 15765 framing in the data.
	static boolean parseCan(byte[] data, int start, int length, int idLength)
	{
		boolean handled = false;
		// Each line is idLength + 8 bytes, and a trailing partial line is ignored.
		for (int pos = start; pos + idLength + 8 <= start + length; pos += idLength + 8)
		{
			int dataPos = pos + idLength, pci = data[dataPos] & 0xFF;
			switch (pci >> 4)
			{
			case 0:
				// Single frame: the low nibble is the length, 1 to 7 bytes.
				if (pci > 0 && pci < 8)
				{
					byte[] message = new byte[pci];
					System.arraycopy(data, dataPos + 1, message, 0, pci);
					handleMessage(message);
					handled = true;
				}
				break;
			case 1:
				// First frame: a 12-bit length from the low nibble and the next byte, with six
				// data bytes. For 10 14 the message is 20 bytes: 6 now, then consecutive frames of
				// 7, 7 and 6.
				canLength = ((pci & 0x0F) << 8) | (data[dataPos + 1] & 0xFF);
				canData = new byte[canLength];
				canPos = Math.min(6, canLength);
				System.arraycopy(data, dataPos + 2, canData, 0, canPos);
				handled = true;
				// The ISO 15765 flow control goes out only when this reply's follow-up is not
				// held, the same rule as for any other request.
				if (!holdSend)
					activity.sendCommand("3000000000000000", false);
				break;
			case 2:
				// Consecutive frames with no first frame before them are dropped.
				if (canData != null)
				{
					// The last frame is cut to what remains, so padding bytes are not copied.
					int n = Math.min(7, canLength - canPos);
					System.arraycopy(data, dataPos + 1, canData, canPos, n);
					canPos += n;
					handled = true;
					if (canPos >= canLength)
					{
						byte[] message = canData;
						canData = null;
						handleMessage(message);
					}
				}
				break;
			default:
				break;
			}
		}
		return handled;
	}

	// Dispatches one reply message (service id first) by its service.
	static void handleMessage(byte[] m)
	{
		int sid = m[0] & 0xFF;
		// Any reply, negative ones included, marks the link as up.
		FtdiModeControl.ecuResponded = sessionOpen = true;
		switch (sid)
		{
		case 0xC1: // start communication
			sessionOpen = kLineReady = true;
			if (m.length > 2)
				initFlags = m[1] & 0xFF;
			// Only a start-up reply moves on, to the session request before a write or the seed
			// otherwise; a C1 in another mode only marks the link.
			if (mode == EcuMode.MODE_INIT)
				setMode(writeJob ? EcuMode.MODE_SESSION : EcuMode.MODE_SEED);
			break;
		case 0x50: // diagnostic session
			sessionStarted = sessionOpen = true;
			setMode(EcuMode.MODE_SEED);
			break;
		case 0x67: // security access
			if ((m[1] & 0xFF) == 1 && m.length > 3)
			{
				seedReceived = true;
				seed = ((m[2] & 0xFF) << 8) | (m[3] & 0xFF);
				if (seed == 0)
					accessGranted();
				else
					setMode(EcuMode.MODE_ACCESS);
			}
			else if ((m[1] & 0xFF) == 2)
				accessGranted();
			break;
		case 0x5A:
			storeIdent(m);
			break;
		case 0x61:
			liveValue(m);
			break;
		case 0x58:
			storeCodes(m);
			break;
		case 0x54:
			dtcCount = 0;
			dtcCleared = true;
			fiActive = fiPending = fiStored = false;
			MainActivity.eraseInProgress = false;
			// the erasing dialog gives way to the ABS dialog (a new session of the unit reads its
			// codes) or to the engine's code list, read again
			if (absMode)
			{
				absActive = false;
				activity.showAbsDialog();
			}
			else
			{
				MainActivity.errorDialogOpen = true;
				setMode(EcuMode.MODE_READ_CODES);
			}
			break;
		case 0x63:
			memoryBlock(m);
			break;
		case 0x71:
			routineDone(m);
			break;
		case 0x74:
			// The data of each 36 request is the ECU's block length byte minus 2 (for example 0x82
			// gives 128), and at least 1. With no byte, transferChunk is 0 and chunk() alone sets
			// the size.
			transferChunk = m.length > 1 ? Math.max(1, (m[1] & 0xFF) - 2) : 0;
			setMode(EcuMode.MODE_DOWNLOAD);
			break;
		case 0x76:
			downloadAcknowledged();
			break;
		case 0x77:
			setMode(EcuMode.MODE_QUERY_PROG);
			break;
		case 0x7B:
			if ((m[1] & 0xFF) == LID_DATE)
			{
				if (mode == EcuMode.MODE_UPDATE_YMD)
				{
					// ymdState is set before the reset goes out, so a resend through setMode
					// repeats the reset rather than the date write.
					ymdState = 2;
					sendYmdStep(2);
				}
				else
					setMode(EcuMode.MODE_ECU_RESET);
			}
			else
				nextJob();
			break;
		case 0x51:
			ecuReset();
			break;
		case 0x70:
			testReply();
			break;
		case 0x7E:
			nextJob();
			break;
		case 0xC2: // stop communication
			sessionOpen = securityUnlocked = identified = false;
			// mode is set directly rather than through setMode, so no request goes out and a
			// running transfer is not failed here.
			mode = currentMode = EcuMode.MODE_NULL;
			break;
		case 0x7F:
			negativeReply(m.length > 1 ? m[1] & 0xFF : 0, m.length > 2 ? m[2] & 0xFF : 0);
			break;
		default:
			// Other services move the cycle on only once the identification is complete.
			if (identified)
				nextJob();
			break;
		}
	}

	static void negativeReply(int service, int code)
	{
		if (code == 0x78)
			return; // response pending: the real reply follows
		switch (service)
		{
		case 0x27:
			securityUnlocked = false;
			// Only these two codes end the job with SECURITY_ACCESS, and failTransfer shows that
			// alert even with no transfer running.
			if (code == 0x35 || code == 0x36)
				failTransfer(EcuResultCode.SECURITY_ACCESS);
			else
				accessGranted(); // the ECU has no security for this session
			break;
		case 0x1A:
			// A refused option is stored as an empty answer, so storeIdent moves to the next
			// option and the list still ends.
			storeIdent(new byte[] { 0x5A, (byte) IDENT_OPTIONS[identIndex] });
			break;
		case 0x21:
			// LID not supported: go on with the next one
			lidIndex++;
			liveNext();
			break;
		case 0x10:
			setMode(EcuMode.MODE_SEED);
			break;
		case 0x30:
			testCode = -1;
			activity.showTestDialog(0, true);
			nextJob();
			break;
		case 0x31:
			// In a transfer or an ABS session the refusal falls through to default.
			if (!transferActive && !absMode)
			{
				// a reset routine refused (the TPS reset too, e.g. with the throttle open)
				routineId = RID_TPS;
				activity.showAdjustDialog(0, 0);
				nextJob();
				break;
			}
		default:
			if (transferActive)
				failTransfer(EcuResultCode.ERR_FAILED);
			else
				nextJob();
			break;
		}
	}

	/**
	 * Chooses what follows a granted access, in this order: a resumed transfer, the erase of a
	 * write, the identification, the next job.
	 */
	static void accessGranted()
	{
		securityUnlocked = true;
		seedRequested = false;
		// after a K-line recovery the transfer goes on from the block it stopped at
		if (recovering && transferActive)
			setMode(writeJob ? EcuMode.MODE_REQ_DOWNLOAD : EcuMode.MODE_READ_MEM);
		else if (writeJob)
			startErase();
		else if (!identified)
		{
			identIndex = 0;
			setMode(EcuMode.MODE_READ_IDENT);
		}
		else
			nextJob();
	}

	// ---------------------------------------------------------------------------------------
	// identification

	static void storeIdent(byte[] m)
	{
		if (m.length < 2 || (m[1] & 0xFF) != IDENT_OPTIONS[identIndex])
		{
			// an option not asked for (e.g. the 1A 80 table of command 20): ask for the next one
			setMode(EcuMode.MODE_READ_IDENT);
			return;
		}
		int slot = IDENT_SLOTS[identIndex];
		int n = m.length - 2;
		if (n > 0)
		{
			if (slot < 0)
			{
				// Two bytes 12 34 give 0x1234; a single byte 12 gives 0x1200, shifted back to
				// 0x12.
				ecuId = (m[2] & 0xFF) << 8 | (n > 1 ? m[3] & 0xFF : 0);
				if (n == 1)
					ecuId >>= 8;
			}
			else if (slot == 68)
				info[68] = bcdDate(m, 2, n);
			else if (slot == 66)
			{
				// Big-endian over every byte after the option; for example 00 2A gives "42".
				int count = 0;
				for (int i = 2; i < m.length; i++)
					count = count << 8 | (m[i] & 0xFF);
				info[66] = Integer.toString(count);
			}
			else
				info[slot] = readString(m, 2, n, true, true);
		}
		// After the last of the seven options identIndex wraps to 0, the session is marked
		// identified, and applyIdent runs before the next job.
		if (++identIndex < IDENT_OPTIONS.length)
		{
			setMode(EcuMode.MODE_READ_IDENT);
			return;
		}
		identIndex = 0;
		identified = true;
		applyIdent();
		nextJob();
	}

	/**
	 * Bytes in reverse order, each as two hex digits joined by '/'; bytes 01 02 03 give
	 * "03/02/01".
	 */
	static String bcdDate(byte[] m, int off, int n)
	{
		StringBuilder s = new StringBuilder();
		for (int i = off + n - 1; i >= off; i--)
		{
			s.append(String.format("%02X", m[i] & 0xFF));
			if (i > off)
				s.append('/');
		}
		return s.toString();
	}

	// Family and brand flags from what the ECU reported, then the activity's ECU setup.
	static void applyIdent()
	{
		String type = info[62] == null ? "" : info[62].toUpperCase();
		isSagem = type.contains("SAGEM");
		isWalbro = walbroMode = breakMode = type.contains("WALBRO");
		sevenSmMode = type.contains("7SM");
		MainActivity.vinNumber = info[63] == null ? "" : info[63];
		// The first two letters of the type set the brand only when they match a BRANDS code;
		// otherwise the brand flags stay as they were.
		if (type.length() >= 2 && brandIndex(type.substring(0, 2)) >= 0)
			setBrand(type.substring(0, 2));
		MainActivity.ecuId = ecuId;
		if (info[65] != null)
			MainActivity.mapName = info[65];
		// ecuId 0 (no 91 answer, or a zero id) turns off both logging and the extended sensors.
		loggingSupported = extendedSensors = ecuId != 0;
		// An exception from the activity's set-up is logged and swallowed, so the identification
		// still ends in nextJob.
		try
		{
			activity.applyDeviceMode();
			// the test and reset lists of the family: every entry its block holds
			activity.sensorMask = 0xFFFFFF;
			MainActivity.testMask = 0xFF;
			activity.loadTestNames();
		}
		catch (RuntimeException e)
		{
			if (debugLog)
				Log.e("EcuSession", Log.getStackTraceString(e));
		}
	}

	// ---------------------------------------------------------------------------------------
	// live data

	// The LIDs of the page shown (MainActivity.mode 1 dashboard, 2 adjustment, 3 sensors).
	static int[] pageLids()
	{
		// Any other page polls the dashboard list alone; page 3 polls 10 + 8 = 18 LIDs.
		int[] extra = MainActivity.mode == 2 ? ADJUST_LIDS : MainActivity.mode == 3 ? SENSOR_LIDS : new int[0];
		int[] lids = new int[DASH_LIDS.length + extra.length];
		System.arraycopy(DASH_LIDS, 0, lids, 0, DASH_LIDS.length);
		System.arraycopy(extra, 0, lids, DASH_LIDS.length, extra.length);
		return lids;
	}

	static int currentLid()
	{
		int[] lids = pageLids();
		// Wraps to 0 when a page change left the index past the new, shorter list.
		if (lidIndex >= lids.length)
			lidIndex = 0;
		return lids[lidIndex];
	}

	public static void readSensors(boolean restart, int index)
	{
		// restart sets the LID to begin from; otherwise the cycle goes on where it was.
		if (restart)
			lidIndex = index;
		pollingActive = true;
		setMode(liveMode());
	}

	// A Walbro ECU on the adjustment page polls in its adjustment mode (the menu's Adjustment).
	static EcuMode liveMode()
	{
		return isWalbro && MainActivity.mode == 2 ? EcuMode.MODE_WALBRO_TPS : EcuMode.MODE_READ_SENSORS;
	}

	static void liveValue(byte[] m)
	{
		if (absMode)
		{
			absValues(m);
			return;
		}
		// canonical KWP frame for the nibble-length layout: 8L F1 10 61 LID value... cs
		byte[] frame = new byte[m.length + 4];
		// Example: reply 61 30 0F A0 becomes 84 F1 10 61 30 0F A0 plus a last byte, with raw
		// 0x0FA0; index 4 of the frame is the LID handed to decodePid.
		frame[0] = (byte) (0x80 | (m.length & 0x3F));
		frame[1] = (byte) TESTER;
		frame[2] = (byte) ECU_ADDRESS;
		System.arraycopy(m, 0, frame, 3, m.length);
		int lid = m[1] & 0xFF;
		int raw = 0;
		// Big-endian value of every byte after the LID.
		for (int i = 2; i < m.length; i++)
			raw = raw << 8 | (m[i] & 0xFF);
		if (m.length > 2)
		{
			// first is the signed value: a two-byte value read as a short, otherwise the first
			// byte. Bytes FF 38 give -200.
			adjustValue(lid, raw, m.length == 4 ? (short) raw : m[2]);
			decode(frame);
		}
		dataReady = true;
		// The index moves on even when the reply has no value byte, so one LID cannot hold up the
		// cycle.
		lidIndex++;
		liveNext();
	}

	static void decode(byte[] frame)
	{
		try
		{
			if (frameParser != null)
				frameParser.decodePid(frame, 4);
		}
		catch (RuntimeException e)
		{
			if (debugLog)
				Log.e("EcuSession", Log.getStackTraceString(e));
		}
	}

	// Values of the test and adjustment dialogs (setGaugeValue types 2, 4..7) and the TPS
	// preconditions (throttle closed: raw TPS at most 64).
	static void adjustValue(int lid, int raw, int first)
	{
		switch (lid)
		{
		case 0x80:
			// Example: raw 64, the closed-throttle limit, gives tpsRawInverted 191 and a gauge of
			// 64 * 100 / 255, about 25.1.
			MainActivity.tpsRaw = raw & 0xFF;
			MainActivity.tpsRawInverted = 255 - (raw & 0xFF);
			activity.setGaugeValue(raw * 100f / 255, 2);
			break;
		case 0x49:
			// Sagem CO, IACV and LTFT: the adjust dialog starts from them (ecuParamMask: present).
			// The Walbro dialog shows its CO in 1/128 units, not in the Sagem tenths of type 4.
			MainActivity.ecuCo = first;
			MainActivity.ecuParamMask |= 1;
			if (!isWalbro)
				activity.setGaugeValue(first, 4);
			break;
		// 0x64 is LID_PARAM + 4, the last entry of ADJUST_LIDS.
		case LID_PARAM + 4:
			// Walbro CGI (parameter 4), the second slider of its dialog
			MainActivity.ecuWcgi = first & 0xFF;
			break;
		case 0x4A:
			MainActivity.ecuIacv = first & 0xFF;
			MainActivity.ecuParamMask |= 2;
			activity.setGaugeValue(first & 0xFF, 5);
			break;
		case 0x47:
			// LTFT is in units of 1/327.68; raw 1638 shows 4.99 and is stored as 4.
			MainActivity.ecuLtft = (int) (raw / 327.68f);
			MainActivity.ecuParamMask |= 4;
			activity.setGaugeValue(raw / 327.68f, 6);
			break;
		case 0x3D:
			// CO trim (the Sagem and Walbro CO take ecuCo there, their CO sliders coValue)
			if (!isSagem && !isWalbro)
			{
				MainActivity.ecuCo = first;
				activity.setGaugeValue(first, 7);
			}
			break;
		default:
			break;
		}
	}

	static void liveNext()
	{
		// The cycle ends after the last LID of the page, or after the single ABS value, and
		// nextJob takes over; otherwise the next LID is polled.
		if (absMode || lidIndex >= pageLids().length)
		{
			lidIndex = 0;
			nextJob();
		}
		else
			setMode(liveMode());
	}

	// Picks the next exchange once a cycle is over: a job asked for, else live data.
	static void nextJob()
	{
		// The checks run in this order, so a code read or a clear goes ahead of a transfer, a test
		// or a poll; each branch sends at most one request.
		if (requestType == 1)
		{
			requestType = 0;
			setMode(absMode ? EcuMode.MODE_ABS_DTC : EcuMode.MODE_READ_CODES);
		}
		else if (requestType == 2 || clearRequest)
		{
			requestType = 0;
			clearRequest = false;
			setMode(absMode ? EcuMode.MODE_ABS_CLR_DTC : EcuMode.MODE_CLEAR_CODES);
		}
		else if (absMode && MainActivity.bleedRunning && MainActivity.bleedStep > 0
				&& MainActivity.bleedStep != bleedSent)
		{
			// Each bleed step goes out once; routineDone sets both values back to 0 for the next
			// countdown.
			bleedSent = MainActivity.bleedStep;
			setMode(EcuMode.MODE_BLEEDING);
		}
		else if (startPending || (writeConfirmed && (writePending | flashPending) && !writeJob))
		{
			// Cleared before startTransfer, so a transfer that fails at once is not started again
			// on the next cycle; a confirmed write that is not running also gets here without
			// startPending.
			startPending = false;
			startTransfer();
		}
		else if (testRequest)
		{
			// Run of the test list: the code of entry requestCount
			testRequest = testFinished = false;
			// requestCount indexes the family's test list; the masked byte is the test code sent
			// with 30.
			testCode = MainActivity.deviceTestCodes[activity.requestCount] & 0xFF;
			setMode(EcuMode.MODE_READ_ACTIVE);
		}
		else if (testCode >= 0 && testFinished)
			setMode(EcuMode.MODE_READ_ACTIVE);
		else if (adaptRequest)
		{
			// Run of the adjust (reset) list: its routine
			adaptRequest = false;
			routineId = MainActivity.deviceResetCodes[activity.requestCount] & 0xFF;
			setMode(EcuMode.MODE_SELF_LEARN);
		}
		else if (MainActivity.bankChanged)
		{
			// TPS reset asked (its sensor bank selected): the prompt shows the throttle read live
			MainActivity.bankChanged = false;
			activity.showTpsDialog(0);
			readSensors(true, 0);
		}
		else if (paramMask != 0)
			setMode(EcuMode.MODE_INSTR_WRITE);
		else if (debugPending)
			startDebug();
		else if (MainActivity.refreshFlag)
		{
			// TPMS switched on the dashboard with the link up
			MainActivity.refreshFlag = false;
			activity.switchTpms();
		}
		else if (MainActivity.pollDelay > 0 && !absMode && pollHandler != null)
		{
			// the next live-data cycle after the page's poll interval
			mode = currentMode = liveMode();
			pollHandler.removeCallbacks(nextCycle);
			pollHandler.postDelayed(nextCycle, MainActivity.pollDelay);
		}
		else
			readSensors(false, lidIndex);
	}

	// Walbro slider values (index 0 CO, 4 CGI...), written with 3B on the next cycle.
	public static void setParameter(int index, int value)
	{
		// index & 7 keeps the slot in 0..7, so index 9 lands in slot 1.
		params[index & 7] = value;
		paramMask |= 1 << (index & 7);
		// When idle with the link up the write starts now; otherwise nextJob picks it up after the
		// running exchange.
		if (mode == EcuMode.MODE_NULL && sessionOpen)
			nextJob();
	}

	static void sendParameter()
	{
		for (int i = 0; i < 8; i++)
			if ((paramMask & (1 << i)) != 0)
			{
				paramMask &= ~(1 << i);
				// written to the value's own LID, so the next live cycle reads it back
				int value = i == 2 ? Math.round(params[i] * 327.68f) : params[i];
				// Lowest set bit first, one 3B per call; its 7B reply goes to nextJob, which comes
				// back here while bits remain. Parameter 2 scales like its reading: 5 becomes
				// 1638.
				if (i < PARAM_LIDS.length)
					send(0x3B, PARAM_LIDS[i], value >> 8, value);
				else
					send(0x3B, LID_PARAM + i, value >> 8, value);
				return;
			}
		// No bit left: the cycle moves on.
		nextJob();
	}

	public static void setUnitSystem(int units)
	{
		unitSystem = units;
		refreshNeeded = true;
	}

	// status word of the long-header layout: bit 0 lamp on, bit 1 pending, bit 2 stored
	public static void applyStatusValue(int value)
	{
		fiActive = (value & 1) != 0;
		fiPending = (value & 2) != 0;
		fiStored = (value & 4) != 0;
	}

	// TPS reset: the throttle-closed preconditions are checked by MainActivity first.
	public static void startThrottleProcedure()
	{
		routineId = RID_TPS;
		setMode(EcuMode.MODE_SELF_LEARN);
	}

	// 70: the test runs until the dialog sets testFinished; then control goes back to the ECU.
	static void testReply()
	{
		if (testCode >= 0 && testStopping)
		{
			// The stop was acknowledged: the test is over and the dialog shows its end.
			testCode = -1;
			activity.showTestDialog(2, true);
		}
		else if (testCode >= 0)
		{
			activity.showTestDialog(1, true);
			// the actuator runs for TEST_TIME, then control goes back to the ECU
			pollHandler.postDelayed(testEnd, TEST_TIME);
		}
		nextJob();
	}

	static void routineDone(byte[] m)
	{
		// A reply without an id gives 0 and falls to the default branch.
		int rid = m.length > 1 ? m[1] & 0xFF : 0;
		switch (rid)
		{
		case RID_TPS:
			// Step 1 of the TPS dialog reports that the reset ran.
			activity.showTpsDialog(1);
			nextJob();
			break;
		case RID_BLEED:
			absReady = true;
			// the unit ended this cycle: the next one starts after a new countdown (step 0)
			if (MainActivity.bleedRunning)
			{
				MainActivity.bleedStep = bleedSent = 0;
				activity.showBleedDialog();
			}
			nextJob();
			break;
		case RID_ERASE:
			// Erase done: the download request for the region follows.
			setMode(EcuMode.MODE_REQ_DOWNLOAD);
			break;
		case RID_CHECKSUM:
			// The ECU's sum is the two bytes after the id, compared with regionSum. A short reply
			// gives -1, which never matches a sum of 0..0xFFFF.
			int ecuSum = m.length > 3 ? ((m[2] & 0xFF) << 8) | (m[3] & 0xFF) : -1;
			int sum = regionSum();
			// The checksum shown is ByteSearch's own sum of the image, not the ECU's reply.
			info[72] = String.format("%04X", ByteSearch.computeChecksum(0, false));
			verified = ecuSum == sum;
			verifyPending = false;
			if (!verified)
				failTransfer(EcuResultCode.ERR_CHECKSUM);
			else
			{
				ymdState = 0;
				// A matching sum leads to the date write and then the reset that ends the write.
				setMode(EcuMode.MODE_WRITE_DATE);
			}
			break;
		default:
			if (rid == routineId)
			{
				// The adjust routine that was running ends: its dialog closes and routineId goes
				// back to the TPS default.
				routineId = RID_TPS;
				activity.showTestDialog(2, true);
			}
			nextJob();
			break;
		}
	}

	// ---------------------------------------------------------------------------------------
	// fault codes

	// 58 N {hi lo status}*N: the two top bits pick P/C/B/U, the rest is the number. Status bit 7
	// is an active code, bit 6 a stored one, bit 5 a pending one.
	static void storeCodes(byte[] m)
	{
		int n = m.length > 1 ? m[1] & 0xFF : 0;
		List<String> codes = new ArrayList<>();
		boolean active = false, stored = false, pendingCode = false;
		// Stops at the count byte or at the end of the message, whichever comes first, so a short
		// reply gives fewer codes.
		for (int i = 0; i < n && 4 + i * 3 < m.length; i++)
		{
			int code = ((m[2 + i * 3] & 0xFF) << 8) | (m[3 + i * 3] & 0xFF);
			int status = m[4 + i * 3] & 0xFF;
			// Bytes 01 23 give "P0123", 41 23 give "C0123", and C1 23 give "U0123".
			codes.add("PCBU".charAt(code >> 14) + String.format("%04X", code & 0x3FFF));
			active |= (status & 0x80) != 0;
			stored |= (status & 0x40) != 0;
			pendingCode |= (status & 0x20) != 0;
		}
		dtcCount = codes.size();
		if (absMode)
		{
			absActive = dtcCount > 0;
			absReady = true;
			activity.setGaugeValue(dtcCount, 10);
		}
		else
		{
			fiActive = active;
			fiStored = stored;
			fiPending = pendingCode;
		}
		// The old list is cleared before loadLabels fills it, so codes do not pile up over
		// repeated reads.
		if (activity.errorCodes != null)
			activity.errorCodes.clear();
		activity.loadLabels(codes);
		// The ABS unit goes back to polling its values; the engine goes on with nextJob.
		if (absMode)
			setMode(EcuMode.MODE_READ_SENSORS);
		else
			nextJob();
	}

	// ---------------------------------------------------------------------------------------
	// ABS unit (command 8): 61 01 front(2) rear(2) brake switch, lamp

	static void absValues(byte[] m)
	{
		// Speeds are big-endian tenths, so 03 E8 shows 100.0. A reply shorter than eight bytes
		// updates nothing but still ends the cycle.
		if (m.length >= 8)
		{
			activity.setGaugeValue(((m[2] & 0xFF) << 8 | (m[3] & 0xFF)) / 10f, 11);
			activity.setGaugeValue(((m[4] & 0xFF) << 8 | (m[5] & 0xFF)) / 10f, 12);
			activity.setGaugeValue(m[6] & 0xFF, 13);
			activity.setGaugeValue(m[7] & 0xFF, 14);
		}
		nextJob();
	}

	// ---------------------------------------------------------------------------------------
	// TPMS: dashboard frames on 0x602 (MODE_TPMS) and 0x600 (MODE_TPMS_STATUS), 10 bytes each after
	// zero insertion: id(2) d0..d7. d0 high nibble is the bank (0 front, 1 rear), d1..d3 the wheel
	// sensor id, d4 the value, d5 bit 0 pressure/temperature, d7 bit 6 not ready.

	static boolean parseTpms(byte[] data, int start, int length)
	{
		boolean handled = false;
		// Records are 10 bytes, and a trailing partial record is ignored.
		for (int pos = start; pos + 10 <= start + length; pos += 10)
		{
			int id = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
			// Other ids are skipped and do not count as handled, so data holding none of these ids
			// takes the retry path.
			if (id != 0x600 && id != 0x602)
				continue;
			handled = true;
			int bankNo = (data[pos + 2] & 0xFF) >> 4;
			// Three id bytes 12 AB 03 give "12AB03".
			String wheel = String.format("%02X%02X%02X", data[pos + 3] & 0xFF, data[pos + 4] & 0xFF, data[pos + 5] & 0xFF);
			// Each wheel's id is taken once, from the first frame of its bank; bits 0x10 and 0x20
			// of tpmsFlags mark front and rear as known.
			if (bankNo == 0 && (MainActivity.tpmsFlags & 0x10) == 0)
			{
				MainActivity.frontWheelId = wheel;
				MainActivity.tpmsFlags |= 0x10;
				tpmsStep++;
			}
			else if (bankNo == 1 && (MainActivity.tpmsFlags & 0x20) == 0)
			{
				MainActivity.rearWheelId = wheel;
				MainActivity.tpmsFlags |= 0x20;
				tpmsStep++;
			}
			try
			{
				if (frameParser != null)
					frameParser.decodeStatusFrame(data, pos + 2);
			}
			catch (RuntimeException e)
			{
				if (debugLog)
					Log.e("EcuSession", Log.getStackTraceString(e));
			}
		}
		if (handled && tpmsStep == 2 && mode == EcuMode.MODE_TPMS)
		{
			// Moving to 3 shows the info only once.
			tpmsStep++;
			activity.showTpmsInfo();
		}
		// the dashboard's status frames go on until TPMS is switched off there
		if (handled && MainActivity.refreshFlag && mode == EcuMode.MODE_TPMS_STATUS)
			nextJob();
		else if (handled)
			send(0x0D);
		return handled;
	}

	// ---------------------------------------------------------------------------------------
	// tune read and write (ByteSearch.memory holds the image)

	static int blockBytes()
	{
		// ByteSearch's block size comes first, then the one from sendRequest, then 32.
		return ByteSearch.blockSize > 0 ? ByteSearch.blockSize : blockSize > 0 ? blockSize : 32;
	}

	static int chunk()
	{
		// Never more than what is left, so the last block is shorter when the region is not a
		// whole number of blocks.
		return Math.min(blockBytes(), transferEnd - transferPos);
	}

	static void startTransfer()
	{
		// With no image there is nothing to read into or write from, and the job ends as failed.
		if (ByteSearch.memory == null)
		{
			failTransfer(EcuResultCode.ERR_FAILED);
			return;
		}
		// Decided once per transfer; the read and write flags below all follow from it.
		writeJob = writeConfirmed && (writePending | flashPending);
		// a read takes the image of the ECU the session identified
		if (!writeJob && ecuId > 0)
			ByteSearch.configure(0, MainActivity.ecuId = ecuId);
		int size = ByteSearch.memory.length;
		// A write takes ByteSearch's flash region when it has a data length; otherwise the image's
		// last 64 KiB are used. A 0x30000-byte image gives 0x20000 to 0x30000, and an image of 64
		// KiB or less starts at 0.
		boolean flashSetUp = writeJob && ByteSearch.dataLength > 0;
		mapStart = flashSetUp ? ByteSearch.flashStart : Math.max(0, size - 0x10000);
		transferEnd = flashSetUp ? Math.min(size, ByteSearch.flashStart + ByteSearch.dataLength) : size;
		// The erase range follows ByteSearch's when it is non-empty, otherwise the transfer
		// region.
		eraseFrom = ByteSearch.eraseEnd > ByteSearch.eraseStart ? ByteSearch.eraseStart : mapStart;
		eraseTo = ByteSearch.eraseEnd > ByteSearch.eraseStart ? ByteSearch.eraseEnd : transferEnd;
		transferPos = blockAddress = mapStart;
		blockLength = transferEnd - transferPos;
		transferStart = System.currentTimeMillis();
		transferActive = taskActive = true;
		progress = 0;
		readJob = !writeJob;
		reading = dumpActive = readJob;
		writing = programActive = writeJob;
		uploadActive = readJob;
		// The dialog opens as type 4 for a write and type 0 for a read.
		activity.updateProgressDialog(true, writeJob ? 4 : 0);
		// A write without access asks for the seed first; accessGranted then starts the erase
		// because writeJob is set.
		if (writeJob && !securityUnlocked)
			setMode(EcuMode.MODE_SEED);
		else if (writeJob)
			startErase();
		else
			setMode(EcuMode.MODE_READ_MEM);
	}

	static void memoryBlock(byte[] m)
	{
		// 63 replies outside a read job are dropped.
		if (!readJob)
			return;
		// Copies at most what is left, so a longer reply does not write past transferEnd.
		int n = Math.min(m.length - 1, transferEnd - transferPos);
		System.arraycopy(m, 1, ByteSearch.memory, transferPos, n);
		transferPos += n;
		blockAddress = transferPos;
		blockLength = transferEnd - transferPos;
		showProgress();
		// An empty reply (n of 0) ends the read instead of asking for the same address again.
		if (transferPos < transferEnd && n > 0)
			setMode(EcuMode.MODE_READ_MEM);
		else
		{
			// The image is refreshed before its checksum is taken for info[72].
			ByteSearch.refresh();
			info[72] = String.format("%04X", ByteSearch.computeChecksum(0, false));
			endTransfer();
			activity.onTuneRead();
			// OK shows the info of the map read
			activity.showAlert(null, null, ftdiControl.getErrorMessage(EcuResultCode.END_READ), 0, 2, 2, 25);
			nextJob();
		}
	}

	static void startErase()
	{
		transferPos = mapStart;
		setMode(EcuMode.MODE_ERASE_MEM);
	}

	static void sendBlock()
	{
		// The ECU's limit from the 74 reply applies when set, but never more than chunk(): limit
		// 128 with 32-byte blocks gives 32.
		int size = transferChunk > 0 ? Math.min(transferChunk, chunk()) : chunk();
		byte[] request = new byte[size + 1];
		request[0] = 0x36;
		System.arraycopy(ByteSearch.memory, transferPos, request, 1, size);
		// Blocks of this size still to go, this one included, rounded up; 100 bytes in 32s gives
		// 4.
		pendingBlocks = (transferEnd - transferPos + size - 1) / Math.max(1, size);
		transmit(request);
	}

	static void downloadAcknowledged()
	{
		// The length comes from the last request minus its 36 byte, so the position advances by
		// what that request carried.
		int size = lastRequest != null ? lastRequest.length - 1 : 0;
		transferPos += size;
		blockAddress = transferPos;
		showProgress();
		if (transferPos < transferEnd)
			setMode(EcuMode.MODE_DOWNLOAD);
		else
		{
			// The exit request goes next; its 77 reply leads to the checksum query, and
			// verifyPending stays set until that answer is in.
			verifyPending = true;
			setMode(EcuMode.MODE_DOWNLOAD_EXIT);
		}
	}

	// CAN programming: the next block after the adapter said NO DATA to the last one
	public static void nextBlock()
	{
		// pendingBlocks is 0 after endTransfer, so a late call sends nothing.
		if (pendingBlocks > 0)
			sendBlock();
	}

	public static void readNextBlock()
	{
		// Asks for the next read block from outside the reply path, and only while a read job has
		// bytes left.
		if (readJob && transferPos < transferEnd)
			setMode(EcuMode.MODE_READ_MEM);
	}

	static int regionSum()
	{
		int sum = 0;
		for (int i = mapStart; i < transferEnd; i++)
			sum += ByteSearch.memory[i] & 0xFF;
		// A 16-bit sum of the unsigned bytes of mapStart..transferEnd; 0xFF and 0x02 sum to
		// 0x0101.
		return sum & 0xFFFF;
	}

	static void showProgress()
	{
		int size = blockBytes();
		// Example: 0x10000 bytes in 32-byte blocks gives blockCount 2048.
		blockIndex = (transferPos - mapStart) / size;
		blockCount = (transferEnd - mapStart + size - 1) / size;
		// Tenths of a percent: 0x8000 of 0x10000 done gives 500. The long product keeps large
		// regions from overflowing an int.
		progress = (int) ((transferPos - mapStart) * 1000L / Math.max(1, transferEnd - mapStart));
		activity.updateProgress(transferPos - mapStart, transferEnd - mapStart, transferStart);
	}

	// Date of programming (3B 99 YY MM DD, BCD); step 2 resets the ECU.
	public static void sendYmdStep(int ymdStep)
	{
		if (ymdStep == 2)
		{
			send(0x11, 0x01);
			return;
		}
		Calendar now = Calendar.getInstance();
		// Calendar months start at 0, hence the + 1; the year keeps its last two digits.
		send(0x3B, LID_DATE, bcd(now.get(Calendar.YEAR) % 100), bcd(now.get(Calendar.MONTH) + 1),
				bcd(now.get(Calendar.DAY_OF_MONTH)));
	}

	static int bcd(int value)
	{
		// Two decimal digits as nibbles, so 37 gives 0x37; values are expected from 0 to 99.
		return (value / 10) << 4 | (value % 10);
	}

	static void ecuReset()
	{
		// Read before endTransfer clears writeJob.
		boolean wrote = writeJob;
		endTransfer();
		sessionOpen = securityUnlocked = false;
		if (wrote)
		{
			// the ECU holds the image now: it is the reference of the next changes
			ByteSearch.refresh();
			writePending = flashPending = writeConfirmed = false;
			activity.showAlert(null, null, ftdiControl.getErrorMessage(EcuResultCode.REPROG_DONE), 0, 2, 2, 19);
			// The identification is read again after the reset, through the seed and access chain.
			identified = false;
			setMode(EcuMode.MODE_SEED);
		}
		else
			nextJob();
	}

	static void endTransfer()
	{
		// writePending, flashPending and writeConfirmed stay as they are; failTransfer and
		// ecuReset clear those themselves.
		transferActive = taskActive = false;
		reading = writing = dumpActive = programActive = uploadActive = false;
		readJob = writeJob = false;
		completed = true;
		recoverCount = 0;
		recovering = false;
		pendingBlocks = 0;
		activity.cancelAltDialog();
	}

	static void failTransfer(EcuResultCode code)
	{
		// Read before endTransfer clears both.
		boolean wasActive = transferActive | writeJob;
		endTransfer();
		writePending = flashPending = verifyPending = writeConfirmed = false;
		// setMode finds transferActive already false, so it does not call failTransfer again.
		setMode(EcuMode.MODE_NULL);
		// finishReading(true) ends the run with the ERR_FAILED message; other codes keep the link
		if (wasActive && code == EcuResultCode.ERR_FAILED)
			activity.finishReading(true);
		else if (wasActive || code == EcuResultCode.SECURITY_ACCESS)
			activity.showAlert(null, null, ftdiControl.getErrorMessage(code), 0, 2, 2, 19);
	}

	// The user accepted the write caution: the write starts on the next cycle.
	public static void confirmWrite(boolean confirmed)
	{
		writeConfirmed = confirmed;
		if (confirmed)
		{
			writePending = true;
			// Starts at once only when idle with the link up and no transfer running; otherwise
			// nextJob starts it, since a confirmed pending write is one of its conditions.
			if (sessionOpen && pendingRequests == 0 && !transferActive)
				startTransfer();
		}
	}

	// Bank chosen in the dialog (0 or 1): the address base of the second bank.
	public static void applyBank()
	{
		// Without an instance the raw bank number is used; bank 1 gives bankCodes[1], that is
		// 0x40.
		currentBank = activity.ecuSession != null ? activity.ecuSession.bankCodes[bank & 7] : bank;
		bankSelected = true;
		ByteSearch.loadBank(bank);
	}

	// Debug trace: the identification is read again and written to the log.
	public static void startDebug()
	{
		debugPending = false;
		// Every identification slot that has a value goes to the log as "index=value".
		for (int i = 0; i < info.length; i++)
			if (info[i] != null)
				MainActivity.logEntry(0, i + "=" + info[i]);
		identified = false;
		identIndex = 0;
		setMode(EcuMode.MODE_READ_IDENT);
	}

	// Clears the live-data cycle after a change of the shown sensors.
	public static void reset()
	{
		lidIndex = 0;
		frameCount = 0;
		refreshNeeded = true;
	}

	// ---------------------------------------------------------------------------------------
	// brand, profile and text helpers

	static int brandIndex(String code)
	{
		// Case-insensitive, returning the index into BRANDS or -1.
		for (int i = 0; i < BRANDS.length; i++)
			if (BRANDS[i].equalsIgnoreCase(code))
				return i;
		return -1;
	}

	// brand is the two-letter code, optionally followed by the gauge factor and length.
	public static void setBrand(String brand)
	{
		// A null, short or unknown code clears every brand flag and brandCode.
		int i = brand != null && brand.length() >= 2 ? brandIndex(brand.substring(0, 2)) : -1;
		brandCode = i < 0 ? "" : BRANDS[i];
		isDucati = i == 0;
		isEagle = i == 1;
		isMorini = i == 2;
		isGilera = i == 3;
		isKawasaki = i == 4;
		isAprilia = i == 5;
		isApriliaRsv = i == 6;
		isApriliaTuono = i == 7;
		isApriliaShiver = i == 8;
		isApriliaDorsoduro = i == 9;
		isApriliaVariant2 = i == 10;
		isApriliaVariant3 = i == 11;
		isApriliaVariant4 = i == 12;
		isApriliaVariant5 = i == 13;
		isBenelli = i == 14;
		isBenelliWithPowerLamp = i == 15;
		hasPowerIcon = i == 16;
		isKtm = i == 17;
		isHusqvarna = i == 18;
		isCcm = i == 19;
		isBmw = i == 20;
		isTriumph = i == 21;
	}

	public static void setSource(String brand)
	{
		setBrand(brand);
	}

	// Code plus gauge factor and length (8 characters, as MainActivity.parseEcuInfo reads it).
	public static String getBrand(boolean withScale)
	{
		String code = brandCode.length() == 2 ? brandCode : "00";
		if (!withScale)
			return code;
		// Each number keeps its last three digits, zero-padded: factor 1250.7 and length 16 give
		// the code followed by "250016".
		return code + String.format("%03d%03d", (int) MainActivity.calibrationFactor % 1000,
				MainActivity.frameLength % 1000);
	}

	public static String brandName(boolean withScale)
	{
		return getBrand(withScale);
	}

	// Profile letters 1..8 select the scaling of the live values.
	public static void setEcuName(String name)
	{
		ecuProfileOne = name.equals("1");
		ecuProfileTwo = name.equals("2");
		ecuProfileThree = name.equals("3");
		ecuProfileFour = name.equals("4");
		ecuProfileFive = name.equals("5");
		ecuProfileSix = name.equals("6");
		ecuProfileSeven = name.equals("7");
		ecuProfileEight = name.equals("8");
		// contains matches substrings, so a name such as "78" also sets native scaling; name must
		// not be null.
		nativeScaling = "5678A".contains(name);
		nativeScalingSecondary = ecuProfileSeven | ecuProfileEight;
	}

	// Session parameters for the log header: the one-character ECU profile that setEcuName reads
	// back on replay ("1" to "8", "A" native scaling alone, "0" none), then the ecu type
	public static String buildParams(boolean withType)
	{
		boolean[] profiles = { ecuProfileOne, ecuProfileTwo, ecuProfileThree, ecuProfileFour, ecuProfileFive,
				ecuProfileSix, ecuProfileSeven, ecuProfileEight };
		String profile = nativeScaling ? "A" : "0";
		// Counting down leaves the lowest profile that is set; "A" or "0" stays only when none is
		// set.
		for (int i = profiles.length; i > 0; i--)
			if (profiles[i - 1])
				profile = String.valueOf(i);
		return withType ? profile + ":" + (info[62] == null ? "" : info[62]) : profile;
	}

	// Hex digits of text from start, e.g. a map name "1a2b3c" gives 0x1a2b3c; 0 when none.
	public static int parseCode(String text, int start)
	{
		int code = 0;
		if (text == null)
			return 0;
		// At most eight digits, and the scan stops at the first character that is not hex; eight
		// digits above 7FFFFFFF give a negative int.
		for (int i = start; i < text.length() && i < start + 8; i++)
		{
			int digit = Character.digit(text.charAt(i), 16);
			if (digit < 0)
				break;
			code = code << 4 | digit;
		}
		return code;
	}

	// Hex text to bytes, byteCount digits long ("FF" with 2 gives { -1 }).
	public static byte[] parseHex(String hex, int byteCount)
	{
		// An odd byteCount drops its last digit, and 0 or 1 still gives one byte. A short hex
		// string leaves the remaining bytes 0: "ABC" with 4 gives { 0xAB, 0 }.
		byte[] result = new byte[Math.max(1, byteCount / 2)];
		for (int i = 0; i < result.length && i * 2 + 1 < hex.length(); i++)
			result[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		return result;
	}

	// Text from bytes; stopAtZero ends at the first 0, trim drops the spaces around.
	public static String readString(byte[] data, int offset, int length, boolean stopAtZero, boolean trim)
	{
		StringBuilder s = new StringBuilder();
		for (int i = offset; i < offset + length && i < data.length; i++)
		{
			if (data[i] == 0 && stopAtZero)
				break;
			// Each byte becomes the char of the same unsigned value, 0 to 255.
			s.append((char) (data[i] & 0xFF));
		}
		return trim ? s.toString().trim() : s.toString();
	}
}

/*
 * Drives a USB serial adapter through the D2xx library: openDevice and connectDevice list the
 * attached adapters, then open and configure the first one. sendData writes request bytes either
 * in one call or paced one byte at a time, and setBreakState toggles the line break.
 * runStateMachine is a tick-driven watchdog. It looks at EcuSession.mode and, once tickCount
 * passes that mode's limit, resends the request, restarts fast or slow init, steps to another
 * protocol index, or gives up with an alert. Link state, buffers and counters are public static
 * fields shared with MainActivity, EcuSession and the threads started here; tickCount counts ticks
 * since its last reset and modeCount counts timeouts in the current mode.
 */
package com.ixtario;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

/**
 * Keeps adapter and protocol state in static fields, so every instance and any outside code see
 * one shared copy; an instance adds only its handler and reader thread.
 */
public class FtdiModeControl extends MainActivity
{

	/**
	 * Set by openDevice from openByIndex on index 0; null before the first open.
	 */
	public static FT_Device ftDevice;
	/**
	 * -1 until the first listing; afterwards the count last returned by createDeviceInfoList, or 0
	 * when connectDevice found no manager.
	 */
	public static int deviceCount = -1;

	/**
	 * Copied from debugEnabled in the constructor; only sleepMs reads it, to log interruptions.
	 */
	private static boolean logEnabled;
	/**
	 * Array being paced out by sendPending; the next byte is txBuffer[txLength - txRemaining], so
	 * with txLength 4 the bytes go out at index 0, 1, 2, 3 as txRemaining falls from 4 to 1.
	 */
	private static byte[] txBuffer;
	/**
	 * Receive buffer of 2048 bytes, reallocated on every openDevice call together with the
	 * 4096-byte scratchBuffer.
	 */
	static byte[] rxBuffer;
	static byte[] scratchBuffer;
	/**
	 * One-byte array reused by sendPending, so each paced write sends a single byte without
	 * allocating.
	 */
	private static final byte[] singleByte = new byte[1];
	private static int txLength;
	static int txRemaining;
	/**
	 * Reply length passed to sendData, kept even when rxCount is set to the echo length instead.
	 */
	static int expectedLength;
	/**
	 * Cleared by sendData while bytes are written and set again in its finally block;
	 * setBreakState also sets it.
	 */
	static boolean readEnabled;
	public static boolean rxAvailable;
	/**
	 * Guards startReader so only one HandlerPingThread is started until stopReader clears it.
	 */
	static boolean readerStarted;
	/**
	 * Set by setTimeout with a negative argument; it forces the MODE_NULL and Walbro sync timeouts
	 * on the next tick, and only the MODE_NULL branch clears it.
	 */
	private static boolean aborted;
	/**
	 * Set by getErrorMessage and cleared by setTimeout; while set, the MODE_NULL branch zeroes
	 * tickCount every tick, so its timeout fires only on an abort.
	 */
	public static boolean errorPending;
	static boolean echoPending;
	public static boolean walbroActive;
	public static boolean readerRunning;

	public static int initCount;
	public static int retryCount;
	public static int stepCount;
	public static int failCount;
	public static int frameStart;
	/**
	 * Counts MODE_NULL timeouts on protocol 8 and drives the initTiming step-down there.
	 */
	public static int waitCount;
	public static int tickCount;
	public static int startCount;
	public static int modeCount;
	public static int ymdCount;
	public static int rxIndex;
	public static int rxCount;
	public static int recoveryTimeouts;
	/**
	 * Compared with bit 0 of EcuSession.initFlags while currentProtocol is negative; a mismatch
	 * sends MODE_NULL to initCommunication or startInit(0x33) instead of the fast/slow
	 * alternation.
	 */
	public static int parityBit;
	/**
	 * Time of the last sendData whose write returned without throwing.
	 */
	static long lastTxMillis;
	/**
	 * -1 starts the protocol search in MODE_NULL; 3, 8, 9 and values whose low two bits are 2 each
	 * get their own retry path there.
	 */
	public static int currentProtocol;
	// Block counters and the live-data group of the transfer in progress, reset by MainActivity
	public static int blockIndex, blockCount, commandCode;
	// Protocol search and link state read by the tick; -1 in initCountdown means no init retries
	public static int protocolIndex, defaultProtocol, adapterVersion, initCountdown = -1, restartAddress, restartLength;
	/**
	 * obdLinkMode is set by connectDevice from the device description and, like btConnected, sends
	 * runStateMachine down the protocol-index stepping path; usbReady records whether stopDevice's
	 * last reopen succeeded and, when set, makes openDevice skip reader start and baud setup.
	 */
	public static boolean protocolConfirmed, protocolFixed, ecuResponded, bluetoothRejected, bluetoothLimited,
			showProtocolStatus, dateUpdateEnabled, dateWritten, readStalled, usbReady, obdLinkMode;
	// 3 once a device is listed, 0 when none; bit 0 survives a new search
	public static int connectionState;

	/**
	 * Set to 25 just before each startInit(0x43) in the init countdown.
	 */
	public static int nextDelay;
	/**
	 * Many mode timeouts fire when tickCount++ exceeds timeoutFactor * 2; with 1 the limit is 2,
	 * so the fourth tick after a reset (values 0, 1, 2, then 3) handles the timeout.
	 */
	public static int timeoutFactor = 1;

	/**
	 * Set by the constructor and used from static code for toasts, alerts and navigation.
	 */
	@SuppressLint("StaticFieldLeak")
	static MainActivity mainActivity;

	/**
	 * Passed to both HandlerPingThread and SerialReaderThread.
	 */
	@SuppressLint("HandlerLeak")
	final Handler handler = new MessageHandler(this);

	/**
	 * Created by openDevice when no reader is running, and interrupted by stopReader after the
	 * device is closed.
	 */
	private SerialReaderThread readThread;

	/**
	 * The context must be a MainActivity; any other type fails the cast with ClassCastException.
	 */
	public FtdiModeControl(Context context)
	{
		logEnabled = debugEnabled;
		mainActivity = (MainActivity) context;
	}

	/**
	 * A state of 0 turns break on and any other value turns it off; afterwards one byte is
	 * expected and reception is enabled. Without an open device the call changes nothing, rxCount
	 * included.
	 */
	public static void setBreakState(byte state)
	{
		if (ftDevice != null)
		{
			// Nothing changes unless the device exists and is open.
			if (ftDevice.isOpen())
			{
				if (state == 0)
					ftDevice.setBreakOn();
				else
					ftDevice.setBreakOff();
				rxCount = 1;
				readEnabled = true;
			}
		}
	}

	/**
	 * A negative argument sets aborted; otherwise tickCount becomes timeoutSec * 6, e.g. 5 gives
	 * 30. Because timeouts fire when tickCount passes a limit, a larger argument brings the next
	 * timeout nearer. errorPending is cleared in both cases.
	 */
	public static void setTimeout(int timeoutSec)
	{
		if (timeoutSec < 0)
			aborted = true;
		else
			tickCount = (timeoutSec * 60) / 10;
		errorPending = false;
	}

	// Writes the buffered bytes one at a time with a short pause after each.
	private static void sendPending()
	{
		// Each pass writes one byte, logs it and waits 3 ms, so n bytes take at least 3n ms.
		while (txRemaining > 0)
		{
			singleByte[0] = txBuffer[txLength - txRemaining];
			ftDevice.write(singleByte, 0x01, true);
			MainActivity.logBytes(MainActivity.rawWriter, "> ", singleByte, 0, 1, true);
			txRemaining--;
			sleepMs(3);

		}
	}


	/**
	 * rxCount, echoPending and expectedLength are set before any write, so reception sees the new
	 * expectations. A null array sends nothing and only purges with mask 0x01. An empty array
	 * writes nothing either but still resets the receive state. If a write throws, the finally
	 * block still runs, but the exception skips the LED and timestamp updates below.
	 */
	public static void sendData(byte[] data, int expectedLen,
								boolean expectEcho, boolean unpaced)
	{
		// With expectEcho the sent bytes come back first, so their own length is expected; otherwise it is
		// expectedLen.
		if (expectEcho)
			rxCount = data.length;
		else
			rxCount = expectedLen;

		echoPending = expectEcho;
		expectedLength = expectedLen;
		// readEnabled stays false during the write. The finally block sets it and clears rxIndex and
		// frameStart even if the write throws.
		readEnabled = false;
		try
		{
			if (data == null)
			{
				ftDevice.purge((byte) 0x01);
			}
			else if (data.length > 0)
			{
				// With unpaced the whole array goes in one call and txRemaining is
				// cleared; otherwise sendPending paces the bytes.
				if (unpaced)
				{
					txRemaining = 0;
					ftDevice.write(data, data.length, true);
					MainActivity.logBytes(MainActivity.rawWriter, "> ", data, 0, data.length, true);
				}
				else
				{
					txBuffer = data;
					txRemaining = data.length;
					txLength = data.length;
					sendPending();
				}
			}
		}
		finally
		{
			rxIndex = 0;
			frameStart = 0;
			readEnabled = true;
		}
		LedBar.setActive(true);
		lastTxMillis = System.currentTimeMillis();
	}

	// Called on every timer tick; handles response timeouts of the current mode.
	final void runStateMachine()
	{
		// Only the MODE_NULL limit uses it: 60 / ticksPerSec gives 6 when btConnected, 20 in
		// obdLinkMode, 12 on protocol 3 and 60 otherwise.
		int ticksPerSec = btConnected ? 10 : obdLinkMode ? 3 : currentProtocol == 3 ? 5 : 1;
		// Written with entry code 0x1A into the log when a mode times out.
		int ordinal = EcuSession.mode.ordinal();
		switch (EcuSession.mode)
		{

			case MODE_NULL:
				if (errorPending)
					tickCount = 0;
				EcuSession.sessionOpen = false;
				if (tickCount++ > 60 / ticksPerSec || aborted)
				{
					LedBar.setActive(false);
					tickCount = 0;
					logEntry(0, "P=" + protocolIndex + ":" + (obdLinkMode ? "1" : "0"));
					// The serial path runs init sequences directly; btConnected or obdLinkMode
					// take the else path, which steps protocolIndex and restarts the connection.
					if (!(btConnected | obdLinkMode))
					{
						if (showProtocolStatus)
							mainActivity.showToast("Protocol " + currentProtocol, false);
						// Once failCount passes four with no transfer active, the first hit only
						// clears protocolConfirmed, and a later one sets currentProtocol to -1,
						// restarting the protocol search.
						if (failCount > 4 & !(EcuSession.uploadActive | EcuSession.programActive | EcuSession.downloadActive))
						{
							if (protocolConfirmed)
								protocolConfirmed = false;
							else
								currentProtocol = -1;
						}
						// A countdown of 2 gives startInit(0x43) on two timeouts (2 becomes 1,
						// then 1 becomes 0) and finishReading on the third, leaving initCountdown
						// at -1.
						if (initCountdown > -1)
						{
							if (initCountdown-- < 1)
							{
								mainActivity.finishReading(true);
							}
							else
							{
								nextDelay = 25;
								EcuSession.startInit(0x43);
							}
						}
						else if (currentProtocol < 0)
						{
							// initCount lets the first mismatch use initCommunication and later
							// ones startInit(0x33); stopDevice resets initCount.
							if ((EcuSession.initFlags & 1) != parityBit)
							{
								if (initCount++ < 1)
									EcuSession.initCommunication(true);
								else
									EcuSession.startInit(0x33);
							}
							else
							{
								// The assignment inside the if flips fastInit and branches on its
								// new value.
								retryCount = failCount = 0;
								// alternate between fast and slow init
								if (EcuSession.fastInit = !EcuSession.fastInit)
									EcuSession.startFastInit();
								else
									EcuSession.startSlowInit();
							}
						}
						else if (currentProtocol == 8)
						{
							// From initTiming 25, the fourth pass lowers it to 24 and sets
							// waitCount to 1, and three more passes lower it to 23. Once it is no
							// longer above 23, waitCount runs to 6, which restores 25 and shows
							// the no-ECU alert. Every pass ends with a new fast init.
							++waitCount;
							if (waitCount > 3 && EcuSession.initTiming > 23)
							{
								--EcuSession.initTiming;
								waitCount = 1;
							}
							else if (waitCount > 5)
							{
								waitCount = 0;
								EcuSession.initTiming = 25;
								mainActivity.showAlert(null, null,
										getErrorMessage(EcuResultCode.ERR_NO_ECU), 0,
										3, 3, 10);
							}
							EcuSession.fastInit = true;
							EcuSession.startFastInit();
						}
						else if (currentProtocol == 9)
						{
							// Protocol 9 uses the alternate fast init and counts each attempt
							// toward the failCount limit above.
							++failCount;
							EcuSession.fastInitAlt = true;
							EcuSession.startFastInit();
						}
						else if ((currentProtocol & 3) == 2)
						{
							++failCount;
							retryCount = 0;
							EcuSession.startSlowInit();
						}
						else if (currentProtocol == 3)
						{
							++failCount;
							retryCount = 0;
							EcuSession.initCommunication(true);
						}
						else
						{
							// Every other protocol value, 0 among them, retries with
							// startInit(0x33).
							++failCount;
							EcuSession.startInit(0x33);
						}
					}
					else
					{
						// The first two branches leave stepCount alone. After it passes 7 on index
						// 0, the next timeout finds index 20 and moves to index 1, and the give-up
						// branch follows once stepCount passes 8.
						if (stepCount > 7 && protocolIndex == 0)
						{
							EcuSession.altProtocol = true;
							protocolIndex = 20;
							mainActivity.restartConnection(false);
						}
						else if (stepCount > 7 && protocolIndex == 20)
						{
							EcuSession.altProtocol = false;
							protocolConfirmed = false;
							protocolIndex = 1;
							mainActivity.restartConnection(false);
						}
						else if (stepCount > 8)
						{
							// With btConnected and bluetoothRejected the device is dropped and
							// Bluetooth disabled; otherwise a no-ECU alert appears only when the
							// ECU never responded.
							stepCount = 0;
							if (btConnected && bluetoothRejected)
							{
								btConnected = false;
								mainActivity.showAlert(null, null,
										getErrorMessage(EcuResultCode.ERR_BAD_DEVICE), 0,
										20, 2, 0);
								mainActivity.setBluetoothEnabled(false);
							}
							else if (!ecuResponded)
							{
								protocolConfirmed = false;
								mainActivity.showAlert(null, null,
										getErrorMessage(EcuResultCode.ERR_NO_ECU), 0,
										3, 3, 10);
							}
						}
						else
						{
							++stepCount;
							// No stepping on the first restart. With defaultProtocol 4, the second
							// and third restarts try index 0, then 4. With defaultProtocol 0,
							// restarts after the third toggle between 0 and 1 by XOR. Otherwise
							// the index advances by one until protocolConfirmed is set, and
							// altProtocol blocks both of these last cases.
							if (!protocolFixed && stepCount > 1)
							{
								if (defaultProtocol == 4 && stepCount == 2)
									protocolIndex = 0;
								else if (defaultProtocol == 4 && stepCount == 3)
									protocolIndex = 4;
								else if (!EcuSession.altProtocol & defaultProtocol == 0 && stepCount > 3)
									protocolIndex ^= 1;
								else if (!EcuSession.altProtocol & !protocolConfirmed)
									++protocolIndex;
							}
							mainActivity.restartConnection(false);
						}
					}
					// Cleared only after a MODE_NULL timeout has been handled, so one abort forces
					// one MODE_NULL timeout.
					aborted = false;
					modeCount = 0;
				}
				break;

			case MODE_SESSION:
				// 0x12C is a 300 ms pause before the mode drops to MODE_NULL; the field is
				// assigned directly, not through setMode.
				if (tickCount++ > timeoutFactor * 2)
				{
					logEntry(0x1A, String.valueOf(ordinal));
					LedBar.setActive(false);
					EcuSession.mode = EcuMode.MODE_NULL;
					sleepMs(0x12C);
					tickCount = 0;
					modeCount = 0;
				}
				break;

			case MODE_INIT:
				// Pauses 300 ms, then on the serial path may start another slow init; unless the
				// fast-init branch returns early, the mode is still set to MODE_NULL afterwards.
				if (tickCount++ > timeoutFactor * 2)
				{
					logEntry(0x1A, String.valueOf(ordinal));
					LedBar.setActive(false);
					sleepMs(0x12C);
					if (!(btConnected | obdLinkMode))
					{
						// All three flags must be set; & evaluates each of them.
						if (EcuSession.autoInit & EcuSession.initMode == 1 & EcuSession.initRetry)
						{
							if (EcuSession.programActive)
							{
								// Allows three slow-init retries, or eight while recovering.
								// retryCount++ > 2 first holds when retryCount is 3, on the fourth
								// timeout, which gives up with an alert.
								if (retryCount++ > (EcuSession.recovering ? 7 : 2))
								{
									EcuSession.mode = EcuMode.MODE_NULL;
									mainActivity.showAlert(null, null,
											getErrorMessage(EcuResultCode.ERR_FAILED), 0,
											2, 2, 10);
								}
								else
								{
									EcuSession.startSlowInit();
								}
							}
							else if (!EcuSession.recovering)
							{
								// The first two timeouts keep slow init mode 1; later ones switch
								// to mode 0 with slowInitSelected cleared.
								if (retryCount++ < 2)
								{
									EcuSession.slowInitSelected = true;
									EcuSession.initMode = 1;
								}
								else
								{
									EcuSession.slowInitSelected = false;
									EcuSession.initMode = 0;
								}
								EcuSession.startSlowInit();
							}
						}
						if (EcuSession.fastInit)
						{
							// Up to three fast-init restarts (modeCount 0, 1, 2) return at once
							// with tickCount cleared, keeping the mode; the fourth timeout clears
							// modeCount and falls through to MODE_NULL.
							if (modeCount++ < 3)
							{
								tickCount = 0;
								EcuSession.startFastInit();
								return;
							}
							modeCount = 0;
						}
						else if (initCountdown < 0 && currentProtocol == 0)
						{
							sleepMs(0x1F4);
							EcuSession.startInit(0x33);
						}
						EcuSession.mode = EcuMode.MODE_NULL;
						tickCount = 0;
						modeCount = 0;
					}
					else
					{
						EcuSession.mode = EcuMode.MODE_NULL;
					}
				}
				break;

			case MODE_SEED:
				// With a limited Bluetooth link, the seed wait uses a fixed 25-tick limit instead
				// of timeoutFactor and re-enters the same mode after the incompatibility alert.
				if (btConnected && bluetoothLimited)
				{
					if (tickCount++ > 25)
					{
						logEntry(0x1A, String.valueOf(ordinal));
						modeCount = 0;
						mainActivity.showAlert(null, null,
								getErrorMessage(EcuResultCode.INCOMPATIBLE_BT), 0,
								20, 2, 14);
						EcuSession.setMode(EcuSession.mode);
						tickCount = 0;
					}
				}
				else
				{
					if (tickCount++ > timeoutFactor * 2)
					{
						logEntry(0x1A, String.valueOf(ordinal));
						// Pending requests are resent first; the seed retry logic below runs only
						// when there are none or resending is off.
						if (EcuSession.resendEnabled && EcuSession.pendingRequests > 0)
						{
							EcuSession.resendRequest();
						}
						else
						{
							if (EcuSession.seedRetry)
							{
								// modeCount++ > 10 holds on the twelfth timeout, which abandons
								// the protocol by clearing fastInit and setting currentProtocol to
								// -1.
								if (modeCount++ > 10)
								{
									modeCount = 0;
									EcuSession.fastInit = false;
									currentProtocol = -1;
									EcuSession.setMode(EcuMode.MODE_NULL);
								}
								else if (rxAvailable & !EcuSession.seedReceived)
								{
									EcuSession.setMode(EcuMode.MODE_SEED);
								}
							}
							else
							{
								LedBar.setActive(false);
								// The fifth timeout (modeCount 4) picks slowBaud from
								// adapterVersion and counts a start. The fourth such start, when
								// startCount was 3, calls onSeedTimeout. Earlier timeouts clear
								// seedRequested and resend.
								if (modeCount++ > 3)
								{
									modeCount = 0;
									EcuSession.slowBaud = adapterVersion < 16;
									if (startCount++ == 3)
									{
										mainActivity.onSeedTimeout();
									}
									else
									{
										EcuSession.setMode(EcuMode.MODE_NULL);
									}
								}
								else
								{
									EcuSession.seedRequested = false;
									EcuSession.resendRequest();
								}
							}
							tickCount = 0;
						}
					}
				}
				break;

			case MODE_READ_DATA_BLOCK:
			case MODE_READ_SENSORS:
			case MODE_READ_ACTIVE:
			case MODE_READ_CODES:
			case MODE_CLEAR_CODES:
			case MODE_ECU_ALIVE:
			case MODE_CLOSE_SESSION:
			case MODE_ECU_RESET:
				// Resends on the first four timeouts; the fifth clears modeCount and either ends
				// reading or falls back to MODE_NULL, as stopOnTimeout chooses.
				if (tickCount++ > timeoutFactor * 2)
				{
					logEntry(0x1A, String.valueOf(ordinal));
					LedBar.setActive(false);
					if (modeCount++ > 3)
					{
						modeCount = 0;
						if (EcuSession.stopOnTimeout)
						{
							mainActivity.finishReading(true);
						}
						else
						{
							EcuSession.setMode(EcuMode.MODE_NULL);
						}
					}
					else
					{
						if (EcuSession.mode == EcuMode.MODE_READ_DATA_BLOCK)
							LedBar.setState(1);
						EcuSession.resendRequest();
					}
					tickCount = 0;
				}
				break;

			case MODE_SELF_LEARN:
				if (tickCount++ > timeoutFactor * 2)
				{
					logEntry(0x1A, String.valueOf(ordinal));
					// A self-learn timeout is not retried; it switches straight to reading
					// sensors.
					EcuSession.mode = EcuMode.MODE_READ_SENSORS;
					EcuSession.readSensors(true, 0);
					tickCount = 0;
				}
				break;

			case MODE_ABS_DTC:
			case MODE_BLEEDING:
				if (tickCount++ > timeoutFactor * 2)
				{
					// Re-enters the mode on the first two timeouts and ends reading on the third.
					if (modeCount++ > 1)
					{
						modeCount = 0;
						mainActivity.finishReading(true);
					}
					else
					{
						EcuSession.setMode(EcuSession.mode);
					}
					tickCount = 0;
				}
				break;

			case MODE_ABS_CLR_DTC:
				if (tickCount++ > timeoutFactor * 2)
				{
					// A timeout here is taken as a completed clear: the DTC count is zeroed and
					// sensors are read again.
					EcuSession.dtcCount = 0;
					EcuSession.dtcCleared = true;
					EcuSession.setMode(EcuMode.MODE_READ_SENSORS);
					tickCount = 0;
				}
				break;

			case MODE_TPMS:
				if (tickCount++ > timeoutFactor * 2)
				{
					// Same two re-entries, then finishTpms on the third timeout.
					if (modeCount++ > 1)
					{
						modeCount = 0;
						mainActivity.finishTpms(true);
					}
					else
					{
						EcuSession.setMode(EcuSession.mode);
					}
					tickCount = 0;
				}
				break;

			case MODE_INSTR_READ:
				if (tickCount++ > timeoutFactor * 2)
				{
					if (modeCount++ > 3)
					{
						modeCount = 0;
						EcuSession.setMode(EcuMode.MODE_NULL);
						mainActivity.showAlert(null, null,
								getErrorMessage(EcuResultCode.INTR_LOST), 0,
								2, 2, 70);
					}
					else
					{
						EcuSession.setMode(EcuSession.mode);
					}
					tickCount = 0;
				}
				break;

			case MODE_INSTR_WRITE:
				if (tickCount++ > timeoutFactor * 2)
				{
					// A write timeout refreshes the instruments with zeros and returns to reading.
					mainActivity.refreshInstruments(0, 0);
					EcuSession.setMode(EcuMode.MODE_INSTR_READ);
					tickCount = 0;
				}
				break;

			case MODE_TPMS_STATUS:
				if (tickCount++ > timeoutFactor * 2)
				{
					if (modeCount++ > 3)
					{
						modeCount = 0;
						mainActivity.onTpmsStatusTimeout();
					}
					else
					{
						EcuSession.setMode(EcuSession.mode);
					}
					tickCount = 0;
				}
				break;

			case MODE_INTERVAL:
				if (tickCount++ > timeoutFactor * 2)
				{
					// Nothing is resent; after the fifth timeout protocolIndex goes back to
					// defaultProtocol.
					if (modeCount++ > 3)
					{
						protocolIndex = defaultProtocol;
						EcuSession.setMode(EcuMode.MODE_NULL);
					}
					tickCount = 0;
				}
				break;

			case MODE_ACCESS:
			case MODE_READ_IDENT:
			case MODE_SPEED_COM:
			case MODE_START_PROG:
			case MODE_END_PROG:
			case MODE_START_DOWNLOAD:
			case MODE_IAW_SWITCH:
			case MODE_HIGH_SPEED:
			case MODE_QUERY_PROG:
			case MODE_WRITE_TESTER:
			case MODE_WRITE_DATE:
			case MODE_ERASE_MEM:
			case MODE_DOWNLOAD_EXIT:
				if (tickCount++ > timeoutFactor * 2)
				{
					logEntry(0x1A, String.valueOf(ordinal));
					LedBar.setActive(false);
					// Four re-entries, then MODE_NULL on the fifth timeout; the failure alert
					// appears only during programming or upload.
					if (modeCount++ > 3)
					{
						modeCount = 0;
						if (EcuSession.programActive | EcuSession.uploadActive)
						{
							mainActivity.showAlert(null, null,
									getErrorMessage(EcuResultCode.ERR_FAILED), 0,
									2, 2, 19);
							EcuSession.setMode(EcuMode.MODE_NULL);
						}
						else
						{
							EcuSession.setMode(EcuMode.MODE_NULL);
						}
					}
					else
					{
						EcuSession.setMode(EcuSession.mode);
					}
					tickCount = 0;
				}
				break;

			case MODE_ERASE_CMD:
			case MODE_IAW_PROGRAM:
			case MODE_IAW_READ:
			case MODE_7SM_READ:
			case MODE_IAW_WRITE:
			case MODE_REQ_UPLOAD:
			case MODE_DIS_CAN:
			case MODE_REQ_ERASE:
			case MODE_REQ_PROGRAM:
			case MODE_REQ_DOWNLOAD:
				// These modes are not re-entered on timeout: tickCount restarts the wait, and the
				// fifth timeout shows the failure alert and drops to MODE_NULL.
				if (tickCount++ > timeoutFactor * 2)
				{
					logEntry(0x1A, String.valueOf(ordinal));
					LedBar.setActive(false);
					if (modeCount++ > 3)
					{
						modeCount = 0;
						mainActivity.showAlert(null, null,
								getErrorMessage(EcuResultCode.ERR_FAILED), 0,
								2, 2, 19);
						EcuSession.setMode(EcuMode.MODE_NULL);
					}
					tickCount = 0;
				}
				break;

			case MODE_UPDATE_YMD:
				// Skipped entirely once dateWritten is set.
				if (!dateWritten)
				{
					if (tickCount++ > timeoutFactor * 2)
					{
						// ymdCount++ > 9 holds on the eleventh timeout in state 0, which moves to
						// state 2 and sends step 2. In state 2 the third timeout sets dateWritten
						// from dateUpdateEnabled and restarts the connection. Progress is ymdCount
						// in state 0 and 10 plus ymdCount in state 2. resendRequest runs on every
						// timeout, these included.
						if (EcuSession.ymdState == 0 && ymdCount++ > 9)
						{
							EcuSession.ymdState = 2;
							ymdCount = 0;
							EcuSession.sendYmdStep(2);
						}
						else if (EcuSession.ymdState == 2 && ymdCount++ > 1)
						{
							ymdCount = 0;
							dateWritten = dateUpdateEnabled;
							mainActivity.restartConnection(true);
						}
						else if (dateUpdateEnabled)
						{
							mainActivity.updateProgress(
									(EcuSession.ymdState != 2 ? 0 : 10) + ymdCount, 0x0B, 0L);
						}
						EcuSession.resendRequest();
						tickCount = 0;
					}
				}
				break;

			case MODE_READ_BLOCK:
			case MODE_READ_MEM:
			case MODE_DOWNLOAD:
			case MODE_IAW_CODE:
				if (tickCount++ > timeoutFactor * 2)
				{
					logEntry(0x1A, String.valueOf(ordinal));
					LedBar.setActive(false);
					// modeCount++ > 20 holds on the twenty-second timeout, which fails with an
					// alert; only tickCount is reset there.
					if (modeCount++ > 20)
					{
						EcuSession.setMode(EcuMode.MODE_NULL);
						mainActivity.showAlert(null, null,
								getErrorMessage(EcuResultCode.ERR_FAILED), 0,
								2, 2, 19);
						tickCount = 0;
					}
					else if (!(btConnected | obdLinkMode) & currentProtocol == 0 &
							EcuSession.recoverCount < 10 & recoveryTimeouts++ > 8)
					{
						EcuSession.recovering = true;
						++EcuSession.recoverCount;
						EcuSession.securityUnlocked = false;
						restartAddress = EcuSession.blockAddress;
						restartLength = EcuSession.blockLength;
						EcuSession.mode = EcuMode.MODE_NULL;

						EcuSession.startInit(0x55);

						// -6 gives six extra timeouts before the modeCount limit of 20 is reached.
						modeCount = -6;
						tickCount = 0;
						recoveryTimeouts = 0;
					}
					else if (!(btConnected | obdLinkMode) & EcuSession.resumeSupported & EcuSession.recoverCount < 10 &
							recoveryTimeouts++ > 8)
					{
						EcuSession.recovering = true;
						++EcuSession.recoverCount;
						EcuSession.securityUnlocked = false;
						EcuSession.mode = EcuMode.MODE_NULL;
						EcuSession.startSlowInit();
						modeCount = -6;
						tickCount = 0;
						recoveryTimeouts = 0;
					}
					else
					{
						// During programming, a plain timeout marks the read as stalled before the
						// mode is re-entered.
						if (EcuSession.programActive)
							readStalled = true;
						EcuSession.setMode(EcuSession.mode);
						tickCount = 0;
					}
				}
				break;

			case MODE_WALBRO_INFO:
			case MODE_WALBRO_VERSION:
			case MODE_WALBRO_READ_MEM:
			case MODE_WALBRO_TPS:
			case MODE_WALBRO_DTC:
			case MODE_WALBRO_CLEAR_DTC:
			case MODE_WALBRO_SET_VALUE:
				if (tickCount++ > timeoutFactor * 2)
				{
					logEntry(0x1A, String.valueOf(ordinal));
					if (modeCount++ > 3)
					{
						modeCount = 0;
						EcuSession.setMode(EcuMode.MODE_NULL);
						if (EcuSession.programActive)
						{
							mainActivity.showAlert(null, null,
									getErrorMessage(EcuResultCode.ERR_FAILED), 0,
									2, 2, 19);
						}
					}
					else
					{
						// A memory read moves to the next block before it is requested again.
						if (EcuSession.mode == EcuMode.MODE_WALBRO_READ_MEM)
							EcuSession.readNextBlock();
						EcuSession.setMode(EcuSession.mode);
					}
					tickCount = 0;
				}
				break;

			case MODE_WALBRO_SYNC:
			case MODE_WALBRO_UPROG:
			case MODE_WALBRO_ERASING:
			case MODE_WALBRO_ERASED:
			case MODE_WALBRO_END_PROG:
				// Fixed 60-tick limit, or an abort, with no retries.
				if (tickCount++ > 60 | aborted)
				{
					logEntry(0x1A, String.valueOf(ordinal));
					modeCount = 0;
					EcuSession.setMode(EcuMode.MODE_NULL);
					mainActivity.showAlert(null, null,
							getErrorMessage(EcuResultCode.ERR_FAILED), 0,
							2, 2, 19);
				}
				break;

			case MODE_WALBRO_DOWNLOAD:
				if (tickCount++ > timeoutFactor * 2)
				{
					if (modeCount++ > 3)
					{
						logEntry(0x1A, String.valueOf(ordinal));
						modeCount = 0;
						EcuSession.setMode(EcuMode.MODE_NULL);
						mainActivity.showAlert(null, null,
								getErrorMessage(EcuResultCode.ERR_FAILED), 0,
								2, 2, 19);
					}
					else
					{
						EcuSession.setMode(EcuMode.MODE_WALBRO_DOWNLOAD);
					}
					tickCount = 0;
				}
				break;

			case MODE_WALBRO_SENSORS:
				// The fifth timeout moves to MODE_WALBRO_BREAK; earlier ones only restart the wait
				// without resending.
				if (tickCount++ > timeoutFactor * 2)
				{
					logEntry(0x1A, String.valueOf(ordinal));
					if (modeCount++ > 3)
					{
						modeCount = 0;
						EcuSession.setMode(EcuMode.MODE_WALBRO_BREAK);
					}
					tickCount = 0;
				}
				break;

			case MODE_WALBRO_BREAK:
				if (tickCount++ > timeoutFactor * 2)
				{
					// A null array makes sendData purge with mask 0x01 and reset reception; then
					// the adapter is closed and reopened.
					sendData(null, -1, false, false);
					stopDevice();
					tickCount = 0;
					modeCount = 0;
				}
				break;

			default:
				// Unlisted modes log on every tick, not only on timeout, and drop to MODE_NULL
				// once the limit passes.
				logEntry(0x1A, String.valueOf(ordinal));
				if (tickCount++ > timeoutFactor * 2)
				{
					LedBar.setActive(false);
					EcuSession.setMode(EcuMode.MODE_NULL);
					tickCount = 0;
				}
				break;
		}

	}

	public static void connectDevice(boolean showNoneIcon)
	{
		// Starting at 0 makes a missing manager read as no device.
		deviceCount = 0;
		connectionState = connectionState & 1;
		if (ftdiManager != null)
			deviceCount = ftdiManager.createDeviceInfoList(appContext);
		Log.i("FtdiModeControl", "Device number = " + deviceCount);
		if (deviceCount > 0)
		{
			// Only the first listed device is described and checked; openDevice also opens index
			// 0.
			D2xxManager.FtDeviceInfoListNode[] deviceList = new D2xxManager.FtDeviceInfoListNode[deviceCount];
			ftdiManager.getDeviceInfoList(deviceCount, deviceList);
			connectionState = 3;
			if (deviceList[0].description != null)
			{
				String deviceName = deviceList[0].description;
				String deviceNameNoSpaces = deviceName.replaceAll(" ", "");
				String statusMessage = appContext.getText(R.string.title_connected_to).toString() +
						" : (" + deviceName + ")";
				mainActivity.showToast(statusMessage, true);
				// obdLinkMode holds only when the description with spaces removed equals one fixed
				// name; protocolIndex returns to defaultProtocol only when a description is
				// present.
				obdLinkMode = deviceNameNoSpaces.equals("OBDLinkSX");
				protocolIndex = defaultProtocol;
			}
		}
		else if (showNoneIcon)
		{
			connectionState = 0;
			mainActivity.showToast(appContext.getText(R.string.no_device).toString(), true);
		}
	}

	/**
	 * An interrupt is logged when logging is on and otherwise ignored, so the sleep may end early
	 * and the caller carries on; the exception clears the thread's interrupt status.
	 */
	static void sleepMs(int ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			if (logEnabled) Log.e("ftdiActivity", Log.getStackTraceString(e));
		}
	}

	// Closes the device and opens it again.
	private void stopDevice()
	{
		// Forces MODE_NULL and reports the close before touching the adapter. openDevice's result
		// sets both autoMode and usbReady, and init restarts only after a successful reopen.
		EcuSession.mode = EcuMode.MODE_NULL;
		LedBar.setState(1);
		onDeviceClosed();

		if (ftDevice != null && ftDevice.isOpen())
		{
			ftDevice.close();
		}
		// There is a 100 ms pause between close() and the reopen.
		sleepMs(100);
		// Lets the next parity mismatch in MODE_NULL start with initCommunication again.
		initCount = 0;
		boolean reopened = openDevice();
		MainActivity.autoMode = reopened;
		usbReady = reopened;
		if (reopened)
		{
			EcuSession.initCommunication(false);
		}
	}

	public void setBaudRate(int ftdiRate, boolean reset)
	{
		// Nothing happens without an open device. In obdLinkMode the rate is kept, but a reset
		// still purges with mask 0x03.
		if (ftDevice != null && ftDevice.isOpen())
		{
			if (!obdLinkMode)
			{
				ftDevice.setBaudRate(ftdiRate);
			}
			if (reset) ftDevice.purge((byte) 0x03);
		}
	}

	/**
	 * Besides returning the text, it records a result state (0 for END_DOWNLOAD or REPROG_DONE, 1
	 * for ERR_FAILED) and sets errorPending, which holds off MODE_NULL retries unless aborted. The
	 * eMessage array must hold one entry per EcuResultCode constant in declaration order, or the
	 * lookup throws ArrayIndexOutOfBoundsException.
	 */
	public String getErrorMessage(EcuResultCode code)
	{
		String msg;

		if ((code == EcuResultCode.END_DOWNLOAD) | (code == EcuResultCode.REPROG_DONE))
		{
			mainActivity.setResultState(0);
		}
		else if (code == EcuResultCode.ERR_FAILED)
		{
			mainActivity.setResultState(1);
		}
		msg = MainActivity.appContext.getResources().getStringArray(R.array.eMessage)[code.ordinal()];
		errorPending = true;
		return msg;
	}

	public void startReader()
	{
		if (readerStarted == false)
		{
			// The flag goes up before the thread starts, whose loop runs while it is set.
			readerStarted = true;
			new HandlerPingThread(handler).start();
			// startCount restarts at 0 with each new ping thread, which resets the seed-timeout
			// start limit.
			startCount = 0;
		}
	}

	public void stopReader()
	{
		// Both flags are cleared first so the thread loops end; in Walbro mode a break request is
		// issued and 50 ms allowed before the close. The device is closed only in autoMode, and
		// the reader is interrupted only when that close happens.
		readerStarted = false;
		readerRunning = false;
		if (walbroActive) EcuSession.setMode(EcuMode.MODE_WALBRO_BREAK);
		sleepMs(50);
		if (ftDevice != null && (MainActivity.autoMode == true))
		{
			if (ftDevice.isOpen())
			{
				ftDevice.close();
				if (readThread != null)
					readThread.interrupt();
			}
		}
	}

	public boolean openDevice()
	{
		boolean opened = false;
		// Each call resets rxIndex and replaces both buffers, discarding any data they held.
		rxIndex = 0;
		rxBuffer = new byte[2048];
		scratchBuffer = new byte[4096];
		if (ftdiManager != null)
		{
			deviceCount = ftdiManager.createDeviceInfoList(appContext);
		}
		Log.i("Misc Function Test ", "Device number = " + deviceCount);
		if (deviceCount > 0)
		{
			boolean deviceOpened = true;
			try
			{
				// A null or unopened result returns false at once with a toast but without
				// onDeviceClosed; an exception instead falls through to the failure report below.
				ftDevice = ftdiManager.openByIndex(appContext, 0);
				if (ftDevice == null)
				{
					mainActivity.showToast("ftDevice == null", true);
					return false;
				}

				if (!ftDevice.isOpen())
				{
					mainActivity.showToast(
							appContext.getText(R.string.no_device).toString(), false);
					return false;
				}
			}
			catch (Exception e)
			{
				deviceOpened = false;
			}

			if (deviceOpened)
			{
				try
				{
					// 8 data bits, flow-control mode 0 with 0x11 and 0x13 (the ASCII XON and XOFF
					// characters), and bit mode 0.
					ftDevice.setDataCharacteristics((byte) 8, (byte) 0x01, (byte) 0);
					ftDevice.setFlowControl((short) 0, (byte) 0x11, (byte) 0x13);

					ftDevice.setBitMode((byte) 0, (byte) 0);

					// Skipped while usbReady is set; stopDevice sets it from each reopen's result,
					// so the reopen after a successful one skips this setup.
					if (!usbReady)
					{
						if (!readerRunning)
						{
							readThread = new SerialReaderThread(this, handler, rawWriter);
							// set before the start: the thread's loop runs while it is set
							readerRunning = true;
							readThread.start();
							startCount = 0;
						}
						// setBaudRate leaves the rate alone in OBDLink mode, so the 115200 given
						// here is not replaced by 10400.
						if (obdLinkMode)
							ftDevice.setBaudRate(115200);
						// Also purges with mask 0x03, dropping bytes buffered before the open.
						setBaudRate(10400, true);
					}
					return true;
				}
				catch (Exception e)
				{
					deviceOpened = false;
				}
			}

			// Reached only after an exception, so deviceOpened is false here and the method
			// returns false after reporting the close.
			mainActivity.showToast(appContext.getText(
					R.string.unable_connect).toString(), true);
			mainActivity.onDeviceClosed();
			opened = deviceOpened;
		}
		return opened;
	}


}

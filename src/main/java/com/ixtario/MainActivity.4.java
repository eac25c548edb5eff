package com.ixtario;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.MenuItem;
import android.view.animation.Animation;
import android.widget.Toast;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

@SuppressLint({"DefaultLocale", "HandlerLeak"}) public class MainActivity extends Activity implements Animation.AnimationListener {
	static boolean debugEnabled;
	static boolean tpmsMode;
	private static int connectMode;
	private static long lastEventTime;
	private static boolean dashboardFlag;
	static int dialogMode;
	private static int swipeMode;
	public static Context appContext;
	public static boolean startupFlag;
	public static boolean deviceVersion;
	public static boolean pendingStop;
	static boolean busInitDone;
	public static int[] columnIndexMap;
	public static String[] bikeNames;
	static boolean dumpRequested;
	static SensorView sensorView;
	static CommandScheduler commandScheduler;
	static ThrottleView boostGauge;
	static LedBar ledBar;
	static protected boolean tpmsActive;
	static protected boolean editMode;
	public static int bankIndex;
	public static boolean dumpMode;
	public static int refreshDelay;
	public static int retryCount;
	static protected boolean sessionPending;
	static protected boolean errorFlag;
	public static int protocol;
	public static int currentCommand;
	public static int pendingState;
	public static boolean showGrid;
	public static boolean showTrace;
	public static boolean keepScreenOn;
	public static boolean soundAlerts;
	public static boolean debugSend;
	static boolean[] flags;
	public static String bikeFilter;
	public static FileOutputStream logStream;
	public static OutputStreamWriter logWriter;
	static String fallbackCommand;
	private static String[] labels;
	static boolean resetRequested;
	private static boolean paused;
	static boolean bluetoothPermission = false;
	private static boolean connecting = false;
	private static boolean closing = false;
	public static boolean tpmsEnabled = false;
	private static boolean initDone = false;
	static boolean bondRequested = false;
	static boolean bluetoothPending = true;
	private static boolean stopRequested = false;
	public static boolean allowSend = false;
	public static boolean awaitingBusInit = false;
	public static boolean btConnected = false;
	public static boolean autoMode = false;
	public static boolean busy2 = false;
	static int alertResult = 0;
	public static int ecuId = -1;
	public static int baseValue = 0;
	public static int mode = 0;
	public static boolean displayFlag = false;
	public static boolean refreshFlag = false;
	public static boolean demoMode = false;
	private static boolean importActive = false;
	private static boolean exiting = false;
	public static int[] channelTypes;

	boolean dialogShowing;
	private boolean fileExists;
	private boolean stnSent;
	private MenuItem infoMapItem;
	boolean allowAllFlag;
	int channelIndex;
	private int commandStep;
	int mapSize;
	private MenuItem importPcItem;
	private MenuItem dumpItem;
	private MenuItem clearItem;
	private MenuItem exportItem;
	AlertDialog activeDialog;
	int columnOffset;
	StatusBar statusBar;
	public int sensorMask;
	String[] altCommandNames2;
	String currentTitle;
	private String deviceName;
	private String connectLabel;
	private boolean firstRun = true;
	private boolean connectedFlag = false;
	boolean tableOpen = false;
	boolean gaugeOpen = false;
	boolean statusOverlay = false;
	private boolean dialogAccepted = true;
	int requestCount = 0;
	private final BroadcastReceiver usbReceiver;

	// Handles one reply from the adapter. Until initDone it steps through altCommandNames2,
	// sending one entry per reply. After that it waits for the bus-init reply expected for
	// currentCommand, then passes later replies to EcuSession.processData as bytes.
	private void handleResponse(String response)
	{
		// Removes any literal "null" text, the ">" prompt and line breaks. Spaces are removed
		// next, so later matching sees one continuous hex string.
		String trimmed = response.replace("null", "").replace(">", "").replaceAll("\n", "").replaceAll("\r", "");
		String msg;
		if ( trimmed.contains(" "))  msg = trimmed.replaceAll(" ", ""); else msg = trimmed;
		writeLine(logWriter, msg, null, 0, 0, true);
		CommandScheduler.timeoutCounter = 0;
		if ((!initDone) && (altCommandNames2 != null))
		{
			if (msg.contains("ELM327"))
			{
				msg = msg.replaceAll("ATWS", "");
				msg = msg.replaceAll("ATI", "");
				deviceVersion = msg.contains("327v2.");
				logEntry(0, "" + currentCommand + ":" + msg);
			} 
			else if (commandStep > 2 && altCommandNames2[(commandStep - 1)].equals("STI"))
			{
				if (msg.contains("STN11") | msg.contains("STN22"))
				{
					editMode = isVersionSupported(msg);
					if (!stnSent) showToast(trimmed, true);
					stnSent = true;
				}
			}
			else if (msg.contains("?"))	deviceVersion = true;
			// This sends before the end check, so the last entry of altCommandNames2 still goes
			// out on the step that sets initDone.
			sendCommand(altCommandNames2[commandStep],false);
			// Init only finishes when commandStep reaches the last index. The entry count decides
			// how many replies are consumed here.
			if (commandStep == altCommandNames2.length - 1) {
				allowSend = true;
				commandStep = 0;
				initDone   = true;
				awaitingBusInit = true;
			    if (currentCommand == 0) EcuSession.setMode(SessionMode.MODE_SEED);
			    if (currentCommand == 8) EcuSession.setMode(SessionMode.MODE_ABS_DTC);
			    if (currentCommand == 20) EcuSession.setMode(SessionMode.MODE_READ_IDENT); 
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
				String s1;
				// Header expected in the bus-init reply for each currentCommand. Any value not
				// listed uses "486BD1", and 8 uses "486BD2".
				if (currentCommand == 2) s1 =  "80F5D5";
				else if (currentCommand == 4) s1 = "80F111";
				else if (currentCommand == 5) s1 = "83F110";
				else if (currentCommand == 6) s1 = "83F101";
				else if (currentCommand == 20) s1 = "A3F5D5"; else

				if (currentCommand == 8) s1 = "486BD2"; else   s1 = "486BD1";
				if ((msg.contains("BUSINIT:")) || (msg.contains(s1)))
				{
					EcuSession.sessionStarted = false;
					if (msg.contains("ERROR")) 
					{
						logEntry(0, msg + "\n");					
						EcuSession.mode = SessionMode.MODE_NULL;					
					} else if (msg.contains("BUSY"))  
					{
						logEntry(0, msg + "\n");
						return;
					} else {
						awaitingBusInit = false;
						// Text before the header is logged on its own, and msg is cut to start at
						// the header for the checks below.
						int j = msg.indexOf(s1);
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
						EcuSession.setMode(SessionMode.MODE_SEED);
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
							setParams(0, 0);
						} 
						currentCommand = protocol;
						resetCommand(false);
					} else if (currentCommand == 14) 
					{
						setParams(9, 0);
						currentCommand = protocol;
						resetCommand(false);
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
					} else {EcuSession.mode = SessionMode.MODE_NULL;	} 
				} else if (currentCommand == 2)
				{	
					if (msg.contains("C1DA8F"))
					{
						awaitingBusInit = false;
						EcuSession.kLineReady = true;
						busInitDone = true;
						EcuSession.mode = SessionMode.MODE_INIT;
						sendCommand("ATSH80D5F5",false);
					}
				} else if (currentCommand == 4)
				{
					if (msg.contains("0160")) {
						awaitingBusInit = false;
						EcuSession.setMode(SessionMode.MODE_SESSION);
					}
				} else if (currentCommand == 5)
				{	
					if ((msg.contains("C1EF8F") | (msg.contains("C16B8F")))) {
						awaitingBusInit = false;
						EcuSession.mode = SessionMode.MODE_INIT;
					}
				} else if (currentCommand == 6)
				{	
					if (msg.contains("C1E98F")) {
						awaitingBusInit = false;
						EcuSession.mode = SessionMode.MODE_INIT;
					}
				} else if (currentCommand == 1)		
				{
					if (msg.contains("DAF1D5")) {	
						awaitingBusInit = false;
						EcuSession.sessionStarted = true;
						EcuSession.sessionType = 3;
						EcuSession.mode = SessionMode.MODE_SESSION;
					} else 	if (msg.contains("DAF1D606")) {	
						sendCommand("020904",false);
					} else if (msg.contains("DAF1D610")) {	
						byte[] arrayOfByte = hexToBytes(msg,false);
					 		if (arrayOfByte.length > 34) {
								System.arraycopy(arrayOfByte, 29, EcuSession.ecuCode, 0, 6);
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
						EcuSession.mode = SessionMode.MODE_SEED;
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
							setParams(0, 0);
							LedBar.setState(0);
						} else if (temp > 0) 
						{

							EcuSession.setMode(SessionMode.MODE_INTERVAL);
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
								setParams(0, 0);
								LedBar.setState(0);
							} else {
							startReading();
							}	
					} else  {
						logEntry(0,msg + "\n");
						setParams(0, 0);
						LedBar.setState(0);
					} 
					if (!waitA) {
						currentCommand = protocol;
						resetCommand(false);
					}
				} else if (currentCommand == 14)
				{
					if (msg.contains("602")) 
					{
						awaitingBusInit = false;
						EcuSession.setMode(SessionMode.MODE_TPMS);
					}
				} else if (currentCommand == 16)
				{
					if (msg.contains("600"))
					{
						awaitingBusInit = false;
						EcuSession.setMode(SessionMode.MODE_TPMS_STATUS);
						LedBar.setState(1);
						tpmsActive = false;
					}
				}
			}				
			// This runs for every reply after init, whether or not bus init is still awaited.
			if ((msg.contains("NODATA")) && (currentCommand == 1))
			{
				if (EcuSession.mode == SessionMode.MODE_READ_DATA_BLOCK)
				{
					if (errorFlag) {
						showAlert(null,null,commandScheduler.getErrorText(ErrorCode.ERR_FAILED),0,2,2,19);
						EcuSession.setMode(SessionMode.MODE_NULL);
					} else {
						boolean offsetZero = EcuSession.values[65].equals("ffffffff");					
						// connectMode is post-incremented, so with it starting at 0 the error
						// appears on the fourth such NODATA. It appears at once when values[65] is
						// "ffffffff".
						if ((connectMode++ > 2) | (offsetZero)) showConnectionError();					
					}
				} else if ((EcuSession.mode == SessionMode.MODE_REQ_PROGRAM) && (EcuSession.pendingBlocks>0))	EcuSession.nextBlock();			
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
			} else {EcuSession.mode = SessionMode.MODE_NULL;LedBar.setActive(false);	} 	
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
		statusBar.update(mode, (tpmsMode | statusOverlay), true, displayFlag,bluetoothPermission,false);
		updateMenu();
	}

	// activeFlag selects between the accept and decline tables below. The same action number can
	// mean different things in each.
	private void handleAction(boolean activeFlag, int action)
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
				showAlert(null,null,null, R.string.write_caution,20,3,12);
				break;
			case 3:
				setGroup(0);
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
					CommandScheduler.sendMessage(8);
				}
				break;
			case 8:
				cancelAltDialog();
				if (EcuSession.flashPending | EcuSession.writePending) {
					showAlert(null,null,commandScheduler.getErrorText(ErrorCode.ERR_FAILED),0,2,2,10);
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
					CommandScheduler.blockIndex = 0;
					CommandScheduler.blockCount = 0;					
				}
				cancelAltDialog();
				ledBar.setLevel(0);
				EcuSession.retryAllowed = true;
				CommandScheduler.sendMessage(8);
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
				CommandScheduler.sendMessage(8);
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
				sleep(250);
				showAlert(null,null,commandScheduler.getErrorText(ErrorCode.UNPLUG_SWITCH),0,20,2,10);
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
				CommandScheduler.sendMessage(8);
				break;
			case 16:
				if (currentCommand == 1) 
				{
					EcuSession.flashPending = true; 
					EcuSession.writeConfirmed = true; 
					resetCommand(false);
				} else {
					EcuSession.writeConfirmed = true;
					EcuSession.confirmWrite(true);
				}
				CommandScheduler.sendMessage(8);
				break;
			case 17:
				resetRequested = true;
				bondRequested = true;
				checkRequirements();
				break;
			case 18:
				CommandScheduler.sendMessage(8);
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
				showAlert(null,null,commandScheduler.getErrorText(ErrorCode.ERR_OFFON ),0,20,3,11);
				break;
			case 20:
				dumpRequested = true;
				startConnection();
				break;
			case 1://exit
				stopLog();
				shutdown(false);
				// The log files are closed only when exiting is set. Otherwise the streams stay
				// open after finish.
				if (exiting) {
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
					CommandScheduler.sendMessage(8);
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
				busy2 = false;
				break;
			case 18:
				CommandScheduler.sendMessage(8);
				break;			
			case 30:
				 setGpsStatus(false);
				 boostGauge.setValue(0.0F,false);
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
	private void applySensorSelection(boolean[] selected)
	{
		int index = 0;
		int count = sensorView.sensorCount;
		short[] ids = sensorView.sensorIds;
		short[] ports = sensorView.ports;
		boolean[] visible = sensorView.visible;
		// The mask is rebuilt from zero, so a bit is set only for a selected sensor that has a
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
		String str1;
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
			str1=sBuffer.toString();
			
		} else str1=s;
		i = str1.length() / 2;		
		byteBuffer = new byte[i];
		if (i * 2 == str1.length())
			for (int k = 0; k < i; k++) {
				j = "0123456789ABCDEF".indexOf(str1.substring(k * 2, k * 2 + 1));
				// a non-hex high nibble reuses the previous value
				if (j < 0) j = value;
				value = j << 4;
				int m = "0123456789ABCDEF".indexOf(str1.substring(k * 2 + 1, k * 2 + 2));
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
		int i2,j2;

		int i = 0;
		for (int k = 0; k < length; k++) {
			if ((bikeNames[k].length() > 1)
					&& ((!bikeNames[k].substring(bikeNames[k].length() - 1)
							.equals("3")) || (allowAllFlag)))
				i++;
		}
		String[] bikeNames3 = new String[i];
		String[] bikeNames2 = new String[i];
		offsetList = new int[i];
		i2 = 0;
		// Must use the same filter as the counting loop above, or the arrays sized from it
		// overflow or keep null slots.
		for (int k = 0; k < length; k++) {
			if ((bikeNames[k].length() > 1)
					&& ((!bikeNames[k].substring(bikeNames[k].length() - 1)
							.equals("3")) || (allowAllFlag))) {
				String str1 = bikeNames[k];
				j2 = str1.indexOf(":");
				if (j2 < 0) {
					offsetList[i2] = -1;
					bikeNames3[i2] = str1;
					bikeNames2[i2] = " " + str1;
				} else {
					// The text after ":" is looked up in the 22-character table. For example
					// "Name:B" gives offset 11 and label "Name". A name without ":" gets -1.
					offsetList[i2] = "0123456789ABCDEFGHIJKL".indexOf(str1
							.substring(j2 + 1));
					bikeNames3[i2] = str1.substring(0, j2);
					bikeNames2[i2] = " " + str1.substring(0, j2);
				}
				// The last match wins. With no match channelIndex stays -1 and nothing is
				// preselected.
				if (bikeNames3[i2].contains(bikeFilter)) {
					channelIndex = i2;
				}
				i2++;
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getText(R.string.selectbike).toString());
		builder.setSingleChoiceItems(bikeNames2, channelIndex, new BikeItemListener(this));
		builder.setCancelable(true);
		builder.setNegativeButton(getText(R.string.cancel).toString(), new BikeCancelListener(this));
		builder.setPositiveButton(getText(R.string.ok).toString(), new BikeOkListener(this, bikeNames3, offsetList));
		activeDialog = builder.create();
		activeDialog.show();
	}

	
	// Lists OptionTable entries whose available value is 1. arrayColumns maps each list position
	// back to its table index.
	private void showOptionDialog() {
		int count = 0;
		cancelCurrentDialog();
		String[] optionNames = OptionTable.names;
		int[] optionStates = OptionTable.available;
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
	
}

package com.ixtario;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

@SuppressLint({ "DefaultLocale", "HandlerLeak" })
public class MainActivity extends Activity implements Animation.AnimationListener {

	public static Typeface tf;
	public static Context appContext;
	static boolean debugLogging;
	static boolean bluetoothPermission = false;
	public static boolean tpmsEnabled = false;
	private static boolean sessionFlag = false;
	public static boolean btConnected = false;
	public static boolean checksumEnabled = false;
	public static int infoSourceIndex = 0 ;
	public static int mode = 0;
	public static boolean displayFlag = false;
	public static boolean bankChanged = false;
	public static boolean selectionPending = false;
	public static boolean eraseInProgress = false;
	public static boolean progressRunning = false;
	public static boolean logEnabled2 = false;
	public static long eraseStartMillis = 0;
	public static long eraseDeadlineMillis = 0;
	public static int gaugeIndex;
	static String ecuCodes;
	static SensorView sensorView;
	static EcuSession dataFrame;
	private String[] initCommands;
	private String[] resetNames;
	private String[] altCommandNames;
	private String[] commandNames;
	private boolean pendingFlag;
	boolean initialized;
	boolean pausedState;
	boolean resumedState;
	Toast toast;
	int displayIndex;
	AlertDialog activeDialog;
	Dialog progressDialog;
	GaugeMeter gaugeMeter;
	StatusBar statusBar;
	protected TextView labelView5;
	protected SeekBar seekBar;
	String commandText;
	String customInfoText;
	String customInfoTitle;
	private Button absNeutralButton;
	private Button absPositiveButton;
	ErrorCodeAdapter deviceAdapter;
	private boolean startupFlag = true;
	private boolean connectionLost = false;
	private boolean busy2 = false;
	boolean menuReady = false;
	boolean loggingActive = false;
	boolean scanActive = false;
	boolean exitRequested = false;
	private boolean stopped = false;
	private ViewGroup dialogParent = null;
	int testIndex = 0;
	int resetIndex = 0;
	private MenuItem infoMenuItem;
	private MenuItem copyItem;
	private MenuItem menuCalibrateItem;
	public static int currentGroup;
	public static int displayMode;
	public static int wheelFlagsA;
	public static int wheelFlagsB;
	public static int wheelFlagsC;
	public static int wheelFlagsD;
	public static int statusNibbles;
	public static int flagBits;
	public static int sensorMask;
	public static int testMask;
	public static int pendingCount;
	public static int pendingState;
	public static int tpmsFlags;
	public static int tpmsDialogState;
	public static boolean activeFlag2;
	static boolean gpsEnabled;
	static boolean[] flags;
	public static String mapName;
	public static String frontWheelId;
	public static String rearWheelId;
	public static int pidIndexF;
	public static int pidIndexG;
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
	static int pendingCount2;
	static int coolantTemp;
	private static int[] altCommandCodes;
	private static int[] commandCodes;
	private static String connectedDeviceName;
	private static boolean gpsStateBackup;
	private static String[] sensorNames;
	static int[] commandCodes2;
	private static String[] labels;
	
	/** Lets the user pick the sensors shown for the given mode. */
	private void showSensorSelectDialog(int mode) {
		int count = 0;
		short[] sensorIds = sensorView.orderIndex;
		short[] defaultMask = sensorView.selectionOrder;
		short[] mask2 = null;
		if (mode == 1) {
			mask2 = sensorView.mode1Ids;
		} else if (mode == 5) {
			mask2 = sensorView.mode5Ids;
		} else if (mode == 4) {
			mask2 = sensorView.mode4Ids;
		} else if (mode == 6) {
			mask2 = sensorView.mode6Ids;
		} else if (mode == 3) {
			mask2 = sensorView.mode3Ids;
		} else {
			mask2 = sensorView.defaultIds;
		}

		// 0xFFF marks a sensor that is not available
		for (int i = 0; i < sensorNames.length; i++) {
			if( mode == 5 ) {
				if (mask2[i] != 0xFFF) {
					count++;
				}
			} else {
				if( ecuCodes.contains(String.valueOf(sensorView.ecuTypes[i])) ) {
					if(mask2[i] != 0xFFF) count++;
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
				if (mask2[i] != 0xFFF) {
					// In mode 5 each entry goes to the slot given by orderIndex, not to the next
					// free one. orderIndex values of the available sensors must therefore be
					// distinct and below count.
					idx = sensorIds[i];
					sensorNames[idx] = this.sensorNames[i];
					shortSensors[idx] = mask2[i];
					idx++;
				}
			} else {
				if( ecuCodes.contains(String.valueOf(sensorView.ecuTypes[i])) ) {
					if(mask2[i] != 0xFFF) {
						sensorNames[idx] = this.sensorNames[i];
						shortSensors[idx] = mask2[i];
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
					if(mask2[i] != 0xFFF) idx++;
				}
				if (defaultMask[i] > 0) {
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
		builder.setNegativeButton(actionNames[0], new SensorSelectCancelListener(this));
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
	    TextView tpms_state = (TextView) view.findViewById(R.id.tpms_state);
	    TextView front_txt  = (TextView) view.findViewById(R.id.front_txt);
	    TextView rear_txt = (TextView) view.findViewById(R.id.rear_txt);
	    TextView front_id = (TextView) view.findViewById(R.id.front_id);
	    TextView rear_id = (TextView) view.findViewById(R.id.rear_id);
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
	    builder.setNegativeButton(getText(R.string.close).toString(), new TpmsInfoCloseListener(this));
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
		statusBar.refresh(MainActivity.mode, false, false, MainActivity.displayFlag, bluetoothPermission, true);
	}

	/**
	 * Switches GPS on or off; while GPS is on, the previous log state is saved and restored afterwards.
	 */
	private void setGpsStatus(boolean on) {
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
			MainActivity.gpsStateBackup = MainActivity.logEnabled2;
			MainActivity.logEnabled2 = false;
		} else {
			MainActivity.logEnabled2 = MainActivity.gpsStateBackup;
		}
		statusBar.setLogging(MainActivity.logEnabled2, false);
	}
	
		private void showDtcDetail(int index)
		{
		    String name = ((ErrorCode2)this.deviceAdapter.getItem(index)).getName();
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
		    builder.setNegativeButton( getText(R.string.close).toString(), new DtcCloseListener(this));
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
	    	EcuSession.currentBankBase = dataFrame.bankCodes[pos%4];
	    	EcuSession.currentBank = dataFrame.bankCodes[pos];
	    	bankChanged = true;
	    	selectionPending = false;
	    }
		
		public void refreshTrimDisplay()
		{
			// Clamped to the signed byte range -128..127 before the window base is derived from
			// it.
			if(coolantTemp < -128) coolantTemp = -128;
			else if(coolantTemp > 127) coolantTemp = 127;
			// Truncation toward zero picks a 32-step window base one step below the value. 48
			// gives 48/0.75 = 64, /32 = 2, so 2*32-32 = 32 and progress 16. -10 gives -0.42,
			// truncated to 0, so -32 and progress 22.
			pendingCount2 = (int)(coolantTemp/0.75f/32)*32 - 32;
			if(pendingCount2 < -128) pendingCount2 = -128;
			else if(pendingCount2 > 64) pendingCount2 = 64;
			if(labelView5 != null) labelView5.setText(Integer.toString(coolantTemp));
			if(seekBar != null) {
				// Progress is the offset of coolantTemp above the window base, shown on a 0..63
				// scale.
				seekBar.setMax(63);
				seekBar.setProgress(coolantTemp - pendingCount2);
			}
		}
		
		
		public void loadTestNames() {
			int keys, len, result, n, ofs;
			int resetNamesRes = (EcuSession.sevenSmMode | EcuSession.sevenSmAltMode) ? R.array.reset_7SM
					: R.array.reset_devices;
			int testNamesRes = (EcuSession.sevenSmMode | EcuSession.sevenSmAltMode) ? R.array.test_7SM
					: R.array.test_devices;
			this.initCommands = getResources().getStringArray(testNamesRes);
			this.resetNames = getResources().getStringArray(resetNamesRes);				
			altCommandCodes = new int[16];
			commandCodes = new int[9];
			commandCodes2 = new int[9];
			altCommandNames = commandNames = null;
			resetIndex = 0;
			testIndex = 0;
			ofs = 0;
			n = 0;
			// Bit 7 of testMask is kept only while btConnected or extendedMode is set.
			result = testMask & (int)( (MainActivity.btConnected || EcuSession.extendedMode ) ? 0xFF : 0x7F);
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
				if((((sensorMask >> ofs)&0x1) > 0) && dataFrame.testCodes[ofs + keys] != 0xFF ) {
					len++;
				}
			}

			// With no matching tests, altCommandNames stays null.
			if( len > 0 ) {
				altCommandNames = new String[len];
				for(ofs = 0; ofs < 0x18; ofs++) {
					if( (((sensorMask >> ofs)&0x1) > 0) && dataFrame.testCodes[ofs + keys] != 0xFF)
					{
						altCommandNames[n] = initCommands[ofs];
						altCommandCodes[n] = dataFrame.testCodes[ofs + keys];
						n++;
					}
				}
			}
			keys = 0;
			// resetCodes holds blocks of 12 entries, so these starts are 0x0C apart per family.
			// fiMode has no block of its own here and uses block 0.
			if( EcuSession.sevenSmMode | EcuSession.sevenSmAltMode ) keys = 0x30;
			else if(EcuSession.extendedMode) keys = 0x24;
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
			// With no set bits, commandNames stays null. commandNames, commandCodes and
			// commandCodes2 share index n for one reset entry.
			if(len > 0)
			{
				commandNames = new String[len];
				n = 0;
				for( ofs = 0; ofs < 0xC; ofs++)
				{
					if(((result >> ofs)&0x1) > 0) {
						commandNames[n] = resetNames[ofs];
						commandCodes[n] = dataFrame.resetCodes[ofs + keys];
						// Each reset bit has a 4-bit field in statusNibbles at bit position ofs*4.
						commandCodes2[n] = (statusNibbles >> (ofs*4))&0xF;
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
	                int checksum = ByteSearch.computeChecksum((ByteSearch.data[0] & 0xF0) << 12, true);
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
	            mapInfoText = len > 0 ? ByteSearch.lookupText(mapResultText, len, 0) : "";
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
	    if( pidIndexF > 64 )
	    	showAlert(null, null, null, R.string.tps_high, 2, 1, 0);		//Throttle high
	    else if( pidIndexG < 192 )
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
           Button localButton = this.activeDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
           // The cancel button starts disabled. The erase window ends 6000 ms after
           // eraseStartMillis.
           if (localButton != null ) localButton.setEnabled(false);
           eraseStartMillis = System.currentTimeMillis();
           eraseDeadlineMillis = eraseStartMillis + 6000;
           eraseInProgress = true;
   	}

	public boolean showAbsDialog()
     {
         cancelCurrentDialog();
         String[] actionNames = appContext.getResources().getStringArray(R.array.btn_alert);
         String absTitle = appContext.getResources().getStringArray(R.array.reset_devices)[6];
         AlertDialog.Builder builder = new AlertDialog.Builder(this);
         LayoutInflater inflater = (LayoutInflater)getSystemService("layout_inflater");
         View view = inflater.inflate(R.layout.abs_dialog, dialogParent);
         builder.setView(view);
         builder.setTitle( absTitle );
         builder.setIcon( R.drawable.abs );
         builder.setCancelable( false );
         absDtcLabel = (TextView)view.findViewById( R.id.abs_dtc_str );
         absDtcValue = (TextView)view.findViewById( R.id.abs_dtc_val );
         frontWheelLabel = (TextView)view.findViewById( R.id.front_wheel );
         frontWheelValue = (TextView)view.findViewById( R.id.front_wheel_val );
         rearWheelLabel = (TextView)view.findViewById( R.id.rear_wheel );
         detailView = (TextView)view.findViewById( R.id.rear_wheel_val );
         brakeSwitchLabel = (TextView)view.findViewById( R.id.brake_switch );
         brakeSwitchValue = (TextView)view.findViewById( R.id.brake_switch_val );
         absStateLabel = (TextView)view.findViewById( R.id.abs_state );
         absStateValue = (TextView)view.findViewById( R.id.abs_state_val );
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
         catch (Exception localException)
         {
             return false;
         }
         builder.setNegativeButton( actionNames[7], new AbsNegativeListener(this));
         builder.setNeutralButton( actionNames[8], new AbsNeutralListener(this));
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
         return true;
     }
     
 /** Normalizes a hexadecimal string.
 	Lower-case a..f become upper-case, and every character other than 0..9 and A..F is removed.

 	@param  hex a string to process.
 	@return the result.
 	*/
 	final String normalizeHexString(String hex)
     {
         int cursor = 0;
         String expect = "abcdef";
         String expect2 = "ABCDEF";
         String hexDigits = "0123456789ABCDEF";

         // String.replace changes every occurrence, so each lower-case letter is fixed once for
         // the whole string.
         for (cursor = 0; cursor < hex.length(); cursor++)
         {
             String sub = hex.substring(cursor, cursor + 1);
             if (expect.contains(sub))
             {
                 int pos = expect.indexOf(sub);
                 sub = expect2.substring(pos, pos + 1);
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
 	
}

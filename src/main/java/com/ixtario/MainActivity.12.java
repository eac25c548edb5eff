package com.ixtario;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

@SuppressLint({ "DefaultLocale", "HandlerLeak" })
public class MainActivity extends Activity implements Animation.AnimationListener {
	
	static boolean loggingEnabled;
	static boolean debugEnabled;
	static int bleedCountdown;
	static int pendingOffset;
	public static Context appContext;
	public static int[] bitMasks;
	public static Rect bounds;
	
	/**
	 * Data view for sensors
	 */
	static SensorView sv;
	static LedBar ledList;
	public static int bankIndex;
	static public int bleedStep;
	public static int bleedStartValue;
	public static Typeface typeface;
	public static int currentGroup;
	public static int dataValue;
	public static int screenWidth;
	public static int screenHeight;
	public static int pendingTestA;
	public static int pendingTestB;
	public static boolean testARunning;
	public static boolean testBRunning;
	public static boolean bleedRunning;
	public static boolean sendFlagD;
	
	/**
	 * Text view for messages in dialogs
	 */
	private static TextView testMsgView;
	private static TextView absDtcValue;
	private static TextView front;
	private static TextView detailView;
	private static TextView brakeSwitch;
	private static TextView absSwitch;
	static int coolantTemp;
	private static String[] labels;
	private static boolean initialized = false;
	private static boolean active = false;
	public static boolean allowSend = false; 
	public static boolean autoMode = false; 
	public static boolean checksumEnabled = false; 
	static boolean hideHighlight = false; 
	static int alertResult = 0;
	public static int infoSourceIndex = 0;
	public static boolean testPaused = false;
	public static boolean selectionPending = false;
	
	private boolean fileExists;
	boolean flagF;
	private boolean pendingFlag;
	
	private RectF rectTop;
	private RectF leftRect;
	private RectF rectLeft;
	private RectF rectRight;
	private RectF gridRect;
	
	Toast toast;	
	
	private MenuItem glossaryItem;
	private MenuItem menuItemD;
	private MenuItem menuItemE2;
	private MenuItem optionItem;
	private MenuItem extraItem;
	
	AlertDialog activeDialog;
	
	/**
	 * Progress bar
	 */
	ProgressBar progressBar;
	
	/**
	 * Progress in %
	 */
	TextView percentView;
	
	View diagnosticView;
	View bottomView;
	TableView tableView;
	GaugeMeter gaugeMeter;	
	StatusBar statusBar;
	
	protected TextView labelView1;
	protected TextView labelView3;
	protected TextView labelView4; 
	
	String currentCommand2;
	
	private Button absNeutralButton;
	private Button absPositiveButton;
	
	Handler cleanupHandler;
	Handler handlerB;
	
	String deviceAddress;
	private String deviceName;
	private String savedText;
   
	private BluetoothAdapter mBluetoothAdapter = null;
	
	public BluetoothConnection bc = null;

	boolean flagC = false;
	boolean flagD = false;
	private ViewGroup dialogParent = null;
	private Runnable countdownRunnable;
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
		bldr.setTitle(currentCommand2);
		bldr.setIcon(R.drawable.tire);
		bldr.setMessage("\n" + wait_msg);
		bldr.setCancelable(false);

		testMsgView = (TextView)v.findViewById(R.id.test_msg);
        testMsgView.setTypeface(typeface);
        // 500 ms Wait dialog delay
        handlerB.removeCallbacks(waitRunnable);
		String cancel_label = getText(R.string.cancel).toString();
		bldr.setNegativeButton(cancel_label, new CancelListener(this));
		activeDialog = bldr.create(); 
		Thread thread = new Thread(new WaitThread(this));
		thread.start();
		handlerB.postDelayed(waitRunnable, 500);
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
		cleanupHandler.removeCallbacks(countdownRunnable);
		LedBar.setAllLeds(2);
		String wait_msg = appContext.getText(R.string.bleed_start).toString();
		AlertDialog.Builder bldr = new AlertDialog.Builder(this);
		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = li.inflate(R.layout.testdialog, dialogParent);
		bldr.setView(v);
		bldr.setTitle(currentCommand2);
		bldr.setIcon(R.drawable.abs);
		bldr.setMessage("\n" + wait_msg);
		bldr.setCancelable(false);
		testMsgView = (TextView)v.findViewById(R.id.test_msg);
        testMsgView.setTypeface(typeface);
        testMsgView.setText(Integer.toString(bleedCountdown));
        cleanupHandler.postDelayed(countdownRunnable, 1000);
		String cancel_label = getText(R.string.cancel).toString();
		bldr.setNegativeButton(cancel_label, new BleedStartListener(this));
		activeDialog = bldr.create(); 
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
		bldr.setTitle(currentCommand2);
		bldr.setIcon(R.drawable.abs);
		bldr.setMessage("\n" + wait_msg);
		bldr.setCancelable(false);
		testMsgView = (TextView)v.findViewById(R.id.test_msg);
        testMsgView.setTypeface(typeface);

        // Step 0 starts a fresh 10-second countdown ticking every 1000 ms. Any other step pauses
        // gauge text updates and starts the progress bar instead.
        if (bleedStep == 0) {
			testPaused = false;
        	bleedCountdown = 10;
			testMsgView = (TextView) v.findViewById(R.id.test_msg);
			testMsgView.setTypeface(typeface);
			testMsgView.setText(Integer.toString(bleedCountdown));
			cleanupHandler.postDelayed(countdownRunnable, 1000);

			String pause_label = getText(R.string.pause).toString();
			bldr.setPositiveButton(pause_label, new PauseListener(this));
			
        } else {
			testPaused = true;
			updateProgressBar(true);
        	startProgress(6800);
        }
        
		String cont_label = getText(R.string.finish).toString();
		bldr.setNegativeButton(cont_label, new FinishListener(this));
		
        activeDialog = bldr.create(); 
        activeDialog.show();
		// getButton returns null until the dialog is shown, so this must follow show(). The finish
		// button is disabled for every step above 0.
		Button b = activeDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		if ((b != null) && bleedStep > 0) {
			b.setEnabled(false);
		}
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
		// coolantTemp and dataValue.
		if (testPaused)
			return;
		
		switch (type) {
		case 1:
			String dec = String.format("%.2f", value) + " V";
			if (testMsgView != null) {
				testMsgView.setText(dec);
			}

			break;
		case 2:
			String dec2 = Integer.toString((int) value) + " %";
			if (testMsgView != null) {
				testMsgView.setText(dec2);
			}
			
			break;
		case 3:
			String dec4 = Integer.toString((int) value);
			if (testMsgView != null) {
				testMsgView.setText(dec4);
			}
			
			break;
		case 4:
			// The raw value is in tenths: 123 is shown as "12.3".
			String dec7 = String.format("%.1f", value / 10);
			if (labelView1 != null) {
				labelView1.setText(dec7);
			}

			break;
		case 5:
			String dec8 = Integer.toString((int)value);
			if (labelView3 != null) {
				labelView3.setText(dec8);
			}

			break;
		case 6:
			String dec9 = String.format("%.1f", value / 10);
			if (labelView4 != null) {
				labelView4.setText(dec9);
			}

			break;
		case 7:
			coolantTemp = (int) value;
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
		// The single | evaluates both operands. The update is dropped when fileExists is false or
		// flagC is set.
		if (! fileExists | flagC)
			return;
		
		// The group is the tens digit of currentGroup: 53 selects the group five ids, and unlisted
		// groups fall back to defaultIds.
		int index = currentGroup / 10;
		short out = 0;
		// Number of tracked elements up to the current one
		short eleCnt = 0;
		short[] ids;
		if (index == 1) {
			ids = sv.groupOneIds;
		} else if (index == 5) {
			ids = sv.groupFiveIds;
		} else if (index == 4) {
			ids = sv.groupFourIds;
		} else if (index == 6) {
			ids = sv.groupSixIds;
		} else if (index == 3) {
			ids = sv.groupThreeIds;
		} else {
			ids = sv.defaultIds;
		}
		
		short[] decimals = sv.decimals;
		short[] trkIds = sv.selectedIds;
		short[] tracked = sv.trackedFlags;
		short[] types = sv.formatTypes;
		char[] dirs = sv.directions;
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
			short dec = decimals[offset];
			short type = types[offset];
			char dir = dirs[offset];
			// Convert value to decimal string			
			String dec2 = "%.0f";
			if (dec == 3)
				dec2 = "%.3f";
			else if (dec == 2)
				dec2 = "%.2f";
			else if (dec == 1)
				dec2 = "%.1f";
			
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
					else if (dec == 2)
						battFormat = "%.2f";
					else if (dec == 1)
						battFormat = "%.1f";
					else
						battFormat = "%.0f";
					// The value is split: the part shown here is value / 1000 (e.g. 12000.5 gives
					// "12.000" with three decimals), and the fractional part times 1000 (500) goes
					// on to the regular cell below.
					String batt_val = String.format(battFormat, value / 1000);
					sv.writeCell(batt_val, (short)offset, false);
					value = (int)((value - (int)value)*1000);
				}
			}
			
			// Id 166 in group 4 packs four 4-bit values, lowest nibble first: 0x1234 gives bytes
			// {4,3,2,1}. Cells out-1 to out+2 receive nibbles 0, 3, 1 and 2 in that order, and
			// only the last write passes true.
			if ((index == 4) && (id == 166)) {
				for (int i=0;i<bytes.length;i++)
					bytes[i] = (byte)(((int)value >> (i*4)) & 0x0F);
				
				String dec1 = String.format(dec2, (float)bytes[0]);
				sv.writeCell(dec1, (short)(out - 1), false);
				String dec3 = String.format(dec2, (float)bytes[3]);
				sv.writeCell(dec3, out, false);
				String dec4 = String.format(dec2, (float)bytes[1]);
				sv.writeCell(dec4, (short)(out + 1), false);
				String dec5 = String.format(dec2, (float)bytes[2]);
				sv.writeCell(dec5, (short)(out + 2), true);

			} else if ((index == 6) && (id == 150)) {
				// A raw value of 2 is displayed as 100; every other value is shown unchanged.
				if (value == 2) {
					value+=98;
				}
				dec2 = String.format(dec2, value);
				sv.writeCell(dec2, (short)(out - 1), true);

			} else {
				String result;
				if (type == 12){
					// Time format mm:ss
					int minutes=(int)value;
					int usec=(int)((value*100)%100);
					result = String.format("%02d:%02d", minutes,usec);
				} else {
					result = String.format(dec2, value);

				}
				// Entries with direction 'v' are written blank unless sendFlagD or autoMode is
				// set.
				if ((dir == 'v') && ! sendFlagD && ! autoMode)
					result = "";
				
				sv.writeCell(result, (short)(out - 1), true);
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
		statusBar.setHighlight(text, b, showHighlight);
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
    	if (bc != null) {
	        // The disconnected check on state 0 runs only when debugEnabled is set. Without it,
	        // only the state 3 check below applies.
	        if (debugEnabled)
	        	if (bc.getState() == 0) {
		        	Toast.makeText(this, R.string.not_connected, Toast.LENGTH_LONG).show();
		        	shutdown(false);
		            return;
	        	} 
	            
        	// Sending requires state 3 unless allowSend is set.
        	if ((bc.getState() != 3) & ! allowSend) {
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
			ledList.setLedCount(0);
		
	}

}

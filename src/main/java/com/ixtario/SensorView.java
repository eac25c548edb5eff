/*
 * Custom View that draws the live sensor grid as rounded cells. setSensorSelection turns the
 * selection masks into per-cell arrays of ids, names, units and values. writeCell then fills one
 * cell's text as readings arrive, and onDraw lays out and paints those arrays. setState, reset and
 * update blank the values or switch the speed unit and idle state. The constructor also parses the
 * log channel list into entries, mapping, names and logFlags, which the grid itself does not draw.
 */
package com.ixtario;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

//Live sensor grid of the sensor page (mode 3): one cell per selected sensor with its name,
//value and unit. Sensor i is entry i of R.array.eSensor; the tables below give, per sensor, the
//grid id it has in each ECU group (0xFFF: not available), as EcuFrameParser reports it through
//MainActivity.updateSensorValue, and the ECU code letter that must be in MainActivity.ecuCodes.

public class SensorView extends View {

	 //Ids per group (default, 1, 3, 4, 5, 6)
	 final short[] defaultIds = {48, 52, 51, 50, 69, 60, 75, 76, 79, 80, 18, 23, 119, 128, 68, 83, 130, 33, 77, 81, 78, 82, 0xFFF, 19};
	 /**
	  * Each id table is indexed by sensor number and holds 24 entries, one per slot of
	  * trackedFlags.
	  */
	 final short[] groupOneIds = {0, 40, 44, 42, 80, 46, 24, 28, 12, 16, 48, 68, 52, 4, 8, 257, 58, 60, 32, 20, 0xFFF, 0xFFF, 56, 72};
	 final short[] groupThreeIds = {9, 4, 6, 7, 0xFFF, 10, 22, 23, 14, 15, 0xFFF, 0xFFF, 0xFFF, 8, 0xFFF, 12, 0xFFF, 11, 24, 16, 25, 17, 0xFFF, 0xFFF};
	 final short[] groupFourIds = {260, 531, 257, 259, 0xFFF, 272, 0xFFF, 0xFFF, 0xFFF, 0xFFF, 0xFFF, 0xFFF, 0xFFF, 0xFFF, 0xFFF, 0xFFF, 0xFFF, 0xFFF, 0xFFF, 0xFFF, 0xFFF, 0xFFF, 0xFFF, 0xFFF};
	 final short[] groupFiveIds = {48, 52, 51, 50, 69, 60, 75, 76, 0xFFF, 0xFFF, 0xFFF, 0xFFF, 0xFFF, 0xFFF, 0xFFF, 83, 0xFFF, 130, 77, 0xFFF, 78, 0xFFF, 0xFFF, 0xFFF};
	 final short[] groupSixIds = {59, 1, 3, 4, 0xFFF, 21, 0xFFF, 0xFFF, 0xFFF, 0xFFF, 0xFFF, 0xFFF, 0xFFF, 7, 0xFFF, 16, 26, 0xFFF, 0xFFF, 0xFFF, 0xFFF, 0xFFF, 0xFFF, 0xFFF};
	 //ECU code letter per sensor
	 final char[] ecuTypes = {'A', 'A', 'A', 'A', 'A', 'A', 'A', 'A', 'A', 'A', 'A', 'A', 'A', 'A', 'P', 'A', 'G', 'A', '3', '3', '4', '4', 'S', 'A'};
	 //Place in the group 5 list, where no code letter filters
	 final short[] orderIndex = {0, 1, 2, 3, 4, 5, 6, 7, 0, 0, 0, 0, 0, 0, 0, 8, 0, 9, 10, 0, 11, 0, 0, 0};
	 //Default selection: above 0 selected; in group 5 the 1-based place in the list
	 final short[] selectionOrder = {1, 2, 3, 4, 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	 final short[] decimals = {0, 1, 0, 0, 2, 1, 1, 1, 2, 2, 2, 1, 1, 0, 0, 0, 0, 0, 1, 2, 1, 2, 0, 2};
	 final short[] formatTypes = new short[24];			//12: minutes:seconds
	 final char[] directions = new char[24];				//'v': shown only with a live link
	 private final String[] units = {"rpm", "%", "", "", "V", "", "°", "°", "ms", "ms", "V", "%", "%", "", "mbar", "", "", "", "°", "ms", "°", "ms", "", "V"};
	 /**
	  * At most 16 sensors get a cell; further selected sensors stay untracked, so lower sensor
	  * numbers take the cells first.
	  */
	 final int maxCells = 16;

	 //Selection state, rebuilt by setSensorSelection: trackedFlags per sensor, and per cell the
	 //sensor's id in the group (selectedIds)
	 short[] trackedFlags = new short[24];
	 short[] selectedIds = new short[0];
	 short[] sensorCells = new short[24];						//Cell of each tracked sensor, -1 for none
	 boolean[] visible = new boolean[24];
	 int sensorCount;

	 //Logged channels for the log list (R.array.log_series): entries with data, their log ids
	 //(EcuFrameParser.logSample) in mapping, names and log flags
	 short[] entries;
	 short[] mapping;
	 String[] names;
	 boolean[] logFlags;
	 int lastIndex;

	 /**
	  * Empty until the first setSensorSelection, so writeCell does nothing and onDraw finds no
	  * tracked sensor.
	  */
	 private String[] cellNames = new String[0];
	 private String[] cellUnits = new String[0];
	 private String[] values = new String[0];
	 private boolean miles;
	 /**
	  * Starts idle, so empty cells show --- until setState reports a live link.
	  */
	 private boolean idle = true;
	 private final Paint cellPaint, namePaint, valuePaint, unitPaint;

	 public SensorView(Context context, AttributeSet attrs){
	  super(context, attrs);
	  // All sensors start visible; onDraw skips a tracked sensor only when its visible entry is
	  // false.
	  java.util.Arrays.fill(visible, true);
	  String[] series = context.getResources().getStringArray(R.array.log_series);
	  entries = new short[series.length];
	  mapping = new short[series.length];
	  names = new String[series.length];
	  logFlags = new boolean[series.length];
	  for (int i = 0; i < series.length; i++) {
	   entries[i] = 1;
	   // Each log_series entry is "id:name"; the text before the first colon must parse as a
	   // short, or the constructor throws NumberFormatException. For example, "12:Speed" gives
	   // mapping 12 and name Speed.
	   mapping[i] = Short.parseShort(series[i].substring(0, series[i].indexOf(':')));
	   names[i] = series[i].substring(series[i].indexOf(':') + 1);
	   logFlags[i] = true;
	  }
	  // -1 for an empty channel list.
	  lastIndex = series.length - 1;
	  cellPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	  cellPaint.setColor(Color.argb(255, 40, 40, 40));
	  namePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	  namePaint.setColor(Color.argb(240, 180, 180, 180));
	  valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	  valuePaint.setColor(Color.WHITE);
	  valuePaint.setTextAlign(Paint.Align.CENTER);
	  // unitPaint copies namePaint's color and anti-aliasing, then right-aligns so units end at
	  // the cell's right inset.
	  unitPaint = new Paint(namePaint);
	  unitPaint.setTextAlign(Paint.Align.RIGHT);
	 }

	 /**
	  * Any group other than 1, 3, 4, 5 or 6, including 0 and 2, gets defaultIds.
	  */
	 private short[] groupIds(int group){
	  return group == 1 ? groupOneIds : group == 3 ? groupThreeIds : group == 4 ? groupFourIds
	    : group == 5 ? groupFiveIds : group == 6 ? groupSixIds : defaultIds;
	 }

	 //masks[4] holds sensors 0..31, masks[3] 32..63 and so on; a sensor is tracked when its bit is
	 //set and it is available in the group (and, outside group 5, on this ECU)
	 void setSensorSelection(String[] sensorNames, int[] masks, String ecuCodes, int group){
	  short[] ids = groupIds(group);
	  int count = 0;
	  for (int i = 0; i < trackedFlags.length; i++) {
	   // With 24 sensors, i / 32 is always 0, so only masks[4] is read, and masks needs at least
	   // five entries.
	   boolean bit = ((masks[4 - i / 32] >> (i % 32)) & 1) == 1;
	   // Group 5 skips the ECU letter test; in other groups a sensor whose letter is missing from
	   // ecuCodes stays untracked.
	   boolean available = ids[i] != 0xFFF && (group == 5 || ecuCodes.contains(String.valueOf(ecuTypes[i])));
	   trackedFlags[i] = (short) (bit && available && count < maxCells ? 1 : 0);
	   // Cells are numbered in sensor order. For example, with sensors 0, 3 and 7 tracked they get
	   // cells 0, 1 and 2, and every untracked sensor gets -1.
	   sensorCells[i] = (short) (trackedFlags[i] > 0 ? count++ : -1);
	  }
	  sensorCount = count;
	  // The per-cell arrays are replaced, so all earlier readings are dropped and every cell
	  // restarts empty.
	  selectedIds = new short[count];
	  cellNames = new String[count];
	  cellUnits = new String[count];
	  values = new String[count];
	  for (int i = 0; i < trackedFlags.length; i++)
	   if (trackedFlags[i] > 0) {
	    // sensorNames is indexed by sensor number, so it needs 24 entries.
	    selectedIds[sensorCells[i]] = ids[i];
	    cellNames[sensorCells[i]] = sensorNames[i];
	    cellUnits[sensorCells[i]] = units[i];
	    values[sensorCells[i]] = "";
	   }
	  postInvalidate();
	 }

	 //Cells past the selection (the group 4 nibbles) are dropped
	 void writeCell(String text, short cell, boolean redraw){
	  // A negative cell, which sensorCells gives an untracked sensor, is ignored as well.
	  if (cell >= 0 && cell < values.length) values[cell] = text;
	  if (redraw) postInvalidate();
	 }

	 //unit 1: miles; idle: no live link, values blanked
	 void setState(int unit, boolean idle){
	  miles = unit == 1;
	  this.idle = idle;
	  // Leaving idle keeps the current readings; entering it blanks them, so onDraw shows ---.
	  if (idle) java.util.Arrays.fill(values, "");
	  postInvalidate();
	 }

	 void reset(int unit, boolean idle){
	  java.util.Arrays.fill(values, "");
	  setState(unit, idle);
	 }

	 void reset(){
	  java.util.Arrays.fill(values, "");
	  postInvalidate();
	 }

	 //level: the gauge level, which the grid does not show
	 void update(int level, boolean idle){
	  // Keeps the current speed unit and applies only the idle state.
	  setState(miles ? 1 : 0, idle);
	 }

	 void setSpeedUnit(int unit, boolean redraw){
	  miles = unit == 1;
	  if (redraw) postInvalidate();
	 }

	 void refresh(){
	  postInvalidate();
	 }

	 @Override
	 protected void onDraw(Canvas canvas){
	  // Visible cells fill the view above the status bar, up to 4 columns.
	  int shown = 0;
	  for (int i = 0; i < trackedFlags.length; i++) if (trackedFlags[i] > 0 && visible[i]) shown++;
	  if (shown == 0) return;
	  // One to three cells use a single row; four to eight use two rows, e.g. 5 gives 3 columns
	  // and 2 rows; nine or more use 4 columns, so 16 gives 4 rows.
	  int cols = shown <= 3 ? shown : shown <= 8 ? (shown + 1) / 2 : 4;
	  int rows = (shown + cols - 1) / cols;
	  // Rows share 88 percent of the height. pad, a thirtieth of the smaller cell side, sets the
	  // margin, corner radius and text insets.
	  float cellWidth = getWidth() / (float) cols, cellHeight = getHeight() * 0.88f / rows, pad = Math.min(cellWidth, cellHeight) / 30;
	  namePaint.setTextSize(Math.min(cellHeight / 7, cellWidth / 14));
	  unitPaint.setTextSize(namePaint.getTextSize());
	  valuePaint.setTextSize(Math.min(cellHeight / 2.5f, cellWidth / 5));
	  // slot counts the cells drawn, so a hidden sensor leaves no gap, while cell indexes the
	  // per-cell arrays.
	  int slot = 0;
	  for (int i = 0; i < trackedFlags.length; i++) {
	   if (trackedFlags[i] == 0 || !visible[i]) continue;
	   int cell = sensorCells[i];
	   float x = (slot % cols) * cellWidth, y = (slot / cols) * cellHeight;
	   slot++;
	   canvas.drawRoundRect(new RectF(x + pad, y + pad, x + cellWidth - pad, y + cellHeight - pad), pad * 2, pad * 2, cellPaint);
	   canvas.drawText(cellNames[cell] != null ? cellNames[cell] : "", x + pad * 3, y + pad * 2 + namePaint.getTextSize(), namePaint);
	   // Sensor 15 takes its unit from the speed setting and sensors 2 and 3 from
	   // MainActivity.tempUnit; the rest use the units table.
	   String unit = i == 15 ? (miles ? "mph" : "km/h") : i == 2 || i == 3 ? (MainActivity.tempUnit ? "°F" : "°C") : cellUnits[cell];
	   canvas.drawText(unit, x + cellWidth - pad * 3, y + cellHeight - pad * 3, unitPaint);
	   // An empty reading shows --- while idle and nothing while the link is live.
	   String value = values[cell].length() > 0 ? values[cell] : idle ? "---" : "";
	   canvas.drawText(value, x + cellWidth / 2, y + cellHeight / 2 + valuePaint.getTextSize() / 3, valuePaint);
	  }
	 }
}

/*
 * Draws a table of numbers either as a colored grid or as line graphs, and turns touches into
 * cell, row, column and range selections that edits then act on. It draws in fractional
 * coordinates where the view is 1.0 wide and the table ends near 0.964 down. setViewport fixes
 * cell sizes, the color ramp and the edit limits, and must run before drawMap. drawMap reads the
 * selection state that selectCell, handleTouch and setSelection leave in fields. mapData holds
 * current values in its first half and originals in its second; cells are encoded as column * 100
 * + row, with row 1 at the top showing the last stored row. buildSelectionData copies one column
 * or row into selectionData, where shiftSelectedValues edits it, while applySelection writes a
 * dragged grid range back into mapData.
 */
package com.ixtario;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;

/**
 * Reads MainActivity fields such as graphicMode, mapName and debugLogging by inheritance, and
 * calls back into the running activity through the static mainActivity for alerts, cell value
 * limits and the header label.
 */
public class MapTableView extends MainActivity {
    /**
     * Set by the constructor to the activity passed in; static methods use it to show alerts, and
     * setViewport and shiftSelectedValues read the cell value limits from it.
     */
    @SuppressLint("StaticFieldLeak")
    static MainActivity mainActivity;
    /**
     * hasActiveSelection is true while a row or column is chosen; selecting is true during a grid
     * range drag; percentDelta makes the drag offset a percentage instead of an addend;
     * hasCheckedRows is true when an entry of the chosen row or column is marked.
     */
    boolean  hasActiveSelection, selecting, highlightMode, percentDelta, rangeSelected, hasCheckedRows;
    /**
     * Images drawn over the table: the map image at mapPosition, the scroll arrows, the center and
     * corner images, and the image for a protected map; drawMap checks the arrow, center and
     * corner images for null before drawing them.
     */
    public Bitmap   mapBitmap, protectedBitmap, leftArrowBitmap, centerBitmap, rightArrowBitmap, cornerBitmap;
    /**
     * With oneDecimal set, column labels are stored at ten times their shown value; transposed is
     * recomputed by each drawMap call and is true while a column is the selection.
     */
    public static boolean oneDecimal = false, transposed = false, percentMode, valuesModified;
    /**
     * Axis label values, one per column and one per stored row; in the grid, rowLabels[0] belongs
     * to the row drawn at the bottom.
     */
    public static short[] columnLabels, rowLabels;
    /**
     * Per-row and per-column line colors sampled from colorScale by setViewport; colorScale itself
     * maps cell values to fill colors in drawMap.
     */
    public static int[] rowColors, columnColors, colorScale;
    /**
     * Sizes are fractions of the view. minValue to maxValue spans the color ramp and the graph's
     * vertical range, tickStep is the graph's label spacing (zero skips the graph) and axisScale
     * sets the margin kept above and below the plotted range.
     */
    public static float cellHeight, leftMargin, cellWidth, pointSpacing, minValue = 0, maxValue = 1, tickStep = 0, overflowLimit = 0, axisScale = 5.0F;
    private static float topMargin;
    /**
     * Table dimensions; setViewport divides the width and height among them, so they must be set
     * before it runs.
     */
    public static int columnCount = 32, rowCount = 1;
    /**
     * firstColumn and firstRow are the first shown column and row when zoomed in; rowScroll is the
     * number of points the transposed graph is shifted left; arrowFlags holds the bits
     * drawAxisBars sets.
     */
    public static int firstColumn, firstRow, rowScroll, arrowFlags;
    /**
     * decimalDigits is inserted into "%." + decimalDigits + "f", so "2" gives "%.2f" for cell
     * values; chartTitle is drawn above the grid and drawMap picks between the header texts.
     */
    public static String decimalDigits, chartTitle = "", referenceHeaderText = "", headerText;
    /**
     * Translucent gray, the second label color built by createSideLabelPaints.
     */
    private static final int lightGray = Color.argb(240, 168, 168, 168);
    /**
     * Half-transparent gray that drawMap gives cells whose value equals the original while
     * originals are shown.
     */
    private static final int paleGray = Color.argb(160,208,208,208);
    private static final int midGray = 0xFFB6B6B6, lightBlue = 0xFF94E2FA;
    /**
     * highlightColor fills cells in a dragged range and colors value labels in the graph;
     * greenColor marks checked rows or columns in the axis labels; mediumGray fills unselected
     * labels and empty cells.
     */
    private static final int darkGray = 0xFF404040, highlightColor = 0xFFF4F4A0, mediumGray = 0xFF606060, greenColor = 0xFF00B410;
    /**
     * Text sizes are in view units that drawScaledText multiplies by 1000; measureTextSize is in
     * pixels because measurePaint is only used to measure text.
     */
    private float mediumTextSize, centerTextSize, labelTextSize, smallTextSize, titleTextSize, valueTextSize, measureTextSize, strokeWidth;
    private int[] dashColors;
    /**
     * selectionStart and selectionEnd are the encoded cells of a grid range drag; pointerRow and
     * lastRow remember where a graph-mode axis touch began and the row last picked from a point
     * position.
     */
    private int    pointerRow, lastRow, selectionStart, selectionEnd, emptyCellColor, lineColor, unchangedCellColor, labelColor,
                   textColor, valueColor, negativeColor, bandColor, textAccentColor, titleColor;
    /**
     * Copied from debugLogging in the constructor so the static export methods can decide whether
     * to log errors.
     */
    private static boolean debugEnabled;
    /**
     * Thirty-two fill colors; setViewport makes this the colorScale, so a value's position in the
     * range picks one of 32 entries, and the 64-entry ramp below follows the same indexing if
     * assigned.
     */
    static final int[] colorRampBlueRed = {
            0xFF0070E4, 0xFF0058E4, 0xFF0048E4, 0xFF0030E4, 0xFF2D00E4, 0xFF5A00E4, 0xFF7800E4, 0xFF9100E4, 0xFFAC00E4, 0xFFCC00E4, 0xFFE40091,
            0xFFE40050, 0xFFE40000, 0xFFE45000, 0xFFE46000, 0xFFE47000, 0xFFE48C00, 0xFFE4A600, 0xFFE4C000, 0xFFE4D800, 0xFFDCE400, 0xFFCCE400,
            0xFFB6E400, 0xFF90E400, 0xFF5BE400, 0xFF00E400, 0xFF00E470, 0xFF0BD07F, 0xFF1BC27D, 0xFF19B575, 0xFF19A26A, 0xFF189462,
    },
    colorRampBlueGreen = {
            0xFF2626FF, 0xFF2C2CFF, 0xFF3232FF, 0xFF3838FF, 0xFF3E3EFF, 0xFF4444FF, 0xFF4A4AFF, 0xFF5050FF, 0xFF5656FF, 0xFF5C5CFF, 0xFF6262FF,
            0xFF6868FF, 0xFF6E6EFF, 0xFF7474FF, 0xFF7A7AFF, 0xFF8080FF, 0xFF8686FF, 0xFF8C8CFF, 0xFF9292FF, 0xFF9898FF, 0xFF9E9EFF, 0xFFA4A4FF,
            0xFFAAAAFF, 0xFFB0B0FF, 0xFFB6B6FE, 0xFFBCBCFC, 0xFFC2C2F8, 0xFFC8C8F4, 0xFFCECEF0, 0xFFD4D4EC, 0xFFDADAE8, 0xFFE0E0E4, 0xFFE0E0E0,
            0xFFD8E4D8, 0xFFD0E8D0, 0xFFC8ECC8, 0xFFC0F0C0, 0xFFB8F4B8, 0xFFB0F8B0, 0xFFA8FCA8, 0xFFA0FEA0, 0xFF98FF98, 0xFF90FF90, 0xFF88FF88,
            0xFF80FF80, 0xFF78FF78, 0xFF70FF70, 0xFF68FF68, 0xFF60FF60, 0xFF58FF58, 0xFF50FF50, 0xFF48FF48, 0xFF40FF40, 0xFF38FF38, 0xFF30FF30,
            0xFF28FF28, 0xFF20FF20, 0xFF18F418, 0xFF10EC10, 0xFF08E408, 0xFF00DC10, 0xFF00D418, 0xFF00CC20, 0xFF00C428,
    };
    /**
     * Paints are built once by initPaints; fillPaint and dashedPaint are recolored before each
     * use, so a drawing step that uses them must set its color first.
     */
    private Paint  labelPaint, valuePaint, boldTextPaint, headerPaint, titlePaint, axisPaints[], highlightPaint,
                   backgroundPaint, borderPaint, dashedPaints[], bitmapPaint, gridPaint, dashedPaint, measurePaint, fillPaint, whitePaint;
    /**
     * Area for mapBitmap at the bottom left; its width is divided by aspectRatio so the image
     * keeps its proportions.
     */
    private RectF  mapPosition;
    /**
     * aspectRatio is screenWidth / screenHeight, used to undo the horizontal stretch of the unit
     * coordinates for text, images and markers.
     */
    private float  aspectRatio, screenWidth, screenHeight;

    /**
     * zoomLevel 1 shows the whole table; above 1, tables with more than 10 columns or 16 rows show
     * a part that scrolls. selectionType is 2 when columns of a row are marked and 1 when rows of
     * a column are marked; lastToggledIndex keeps a drag from toggling the same entry twice.
     */
    public int     zoomLevel = 1, savedFirstColumn, savedFirstRow, rangeStart, rangeEnd, selectionType, lastToggledIndex;
    /**
     * scrollOffset is the pending change for a dragged range, kept by scrollBy between minScroll
     * and maxScroll.
     */
    public float   scrollOffset, maxScroll, minScroll;
    /**
     * Bit flags for the on-screen controls: 0x100 enables the scroll arrows, and bits 1, 2, 4, 8,
     * 0x10 and 0x20 gate each arrow or image that computeArrowFlags allows.
     */
    int     layoutFlags = 0;
    /**
     * mapProtected is set when drawMap draws a locked map; scrollLocked stops computeArrowFlags
     * from offering scroll arrows and hides the header arrows.
     */
    public boolean mapProtected, scrollLocked;
    // The table shown and its data: values (current, then original), selection rows, live cursor
    // values, per-type flags; ByteSearch and MainActivity fill them when a table is opened.
    static MapTableView mapView;
    // Request and reply lengths and axis ids of the table, set when a table is chosen.
    public static int txLength, rxLength, xAxis, yAxis, zAxis;
    /**
     * Name of the last export, set by export.
     */
    public static String exportName = "";
    // Edit state the table view reads: cells in a multiple selection, long-press timer held, average mode.
    int selectedCount;
    boolean timerSuppressed;
    static boolean avgMode;
    // Panels side by side and screen divisions for the page swipe; one panel leaves the whole width.
    static int panelCount = 1, divisions = 1;
    /**
     * Each half of mapData stores row r from index r * columnCount, and readers find the original
     * half at mapData.length / 2. liveValues[0] and [1] are the live column and row axis values;
     * drawAxisBars sets liveValues[2] to -1 when it scrolls the view.
     */
    public static float[] mapData, liveValues = new float[3];
    /**
     * selectionData[0] holds the chosen row's or column's current values, [1] the originals and
     * [3] per-entry flags: bit 0 marks the entry, and shiftSelectedValues sets the flag to 3 when
     * it moves an entry.
     */
    public static float[][] selectionData;
    /**
     * valueTypes maps a map or overlay index to a value type, and typeFlags maps a value type to
     * flags that choose the graph's axis number format.
     */
    public static int[] valueTypes, typeFlags;
    /**
     * Persisted marks per column and per stored row; bit 0 is toggled by selectCell and copied
     * into selectionData[3] by buildSelectionData.
     */
    public static byte[] columnMarks, rowMarks;
    /**
     * selectedCell is an encoded cell: a value from 1 to 99 picks a row, a multiple of 100 a
     * column, and selectCell sets -1 to clear the choice.
     */
    public static int selectedCell, overlayIndex, mapTypeIndex;
    public static String compareName, singleRowLabel = "";
    public static boolean cellSelected, axisSelected, rangeSelection, compareMode, referenceMode, showOriginal,
            liveInGraph, liveCursorEnabled, liveCursorShown, liveDataEnabled, mapLocked, negativeIsEmpty, percentSupported, viewerMode;

    /**
     * Stores this instance in the static mainActivity and mapView fields, so the view built last
     * is the one static code draws from; initPaints reads the screen size from MainActivity, so it
     * must already be known.
     */
    public MapTableView(MainActivity activity) {
        mainActivity = activity;
        mapView = this;
        initPaints();
        debugEnabled = debugLogging;
    }

    /**
     * Centered white text for header and label cells; like every text paint here its size is in
     * view units that drawScaledText scales up.
     */
    private Paint createLabelPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        paint.setColor(labelColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0.005F);
        paint.setTextSize(centerTextSize);
        paint.setTextAlign(Paint.Align.CENTER);
        return paint;
    }

    /**
     * Two left-aligned label paints, red and translucent gray, sized by labelTextSize; their
     * colors must be set in initPaints before this runs.
     */
    private Paint[] createSideLabelPaints() {
        Paint[] paints = new Paint[2];
        for (int i = 0; i < 2; i++) {
            paints[i] = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
            paints[i].setStyle(Paint.Style.FILL);
            paints[i].setStrokeWidth(0.005F);
            paints[i].setTextSize(labelTextSize);
            paints[i].setTextAlign(Paint.Align.LEFT);
        }
        paints[0].setColor(negativeColor);
        paints[1].setColor(bandColor);
        return paints;
    }

    /**
     * initPaints stores this as headerPaint: white centered text for the header at the bottom and
     * the protected and no-map messages, also used as the fill for live cursor cells and change
     * markers.
     */
    private Paint createValuePaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        paint.setColor(valueColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0.004F);
        paint.setTextSize(mediumTextSize);
        paint.setTextAlign(Paint.Align.CENTER);
        return paint;
    }

    /**
     * Left-aligned white text for the map name beside the map image; drawMap switches its size
     * between titleTextSize and smallTextSize.
     */
    private Paint  createTitlePaint(){
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        paint.setColor(titleColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0.005F);
        paint.setTextSize(smallTextSize);
        paint.setTextAlign(Paint.Align.LEFT);
        return paint;
    }

    /**
     * Two right-aligned light-blue paints stored as axisPaints; the first is made translucent and
     * labels the graph's tick values at the right edge.
     */
    private Paint[] createRightLabelPaints() {
        Paint[] paints = new Paint[2];
        for (int i = 0; i < 2; i++) {
            paints[i] = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
            paints[i].setColor(textAccentColor);
            paints[i].setStyle(Paint.Style.FILL);
            paints[i].setStrokeWidth(0.005F);
            paints[i].setTextSize(valueTextSize);
            paints[i].setTextAlign(Paint.Align.RIGHT);
        }
        paints[0].setAlpha(120);
        return paints;
    }

    /**
     * Pale yellow centered text for the value labels drawn beside graph points.
     */
    private Paint createHighlightPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        paint.setColor(highlightColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0.005F);
        paint.setTextSize(centerTextSize);
        paint.setTextAlign(Paint.Align.CENTER);
        return paint;
    }

    /**
     * Sets sizes and colors first because each create method reads them when it builds its paint;
     * a create call placed above these assignments would get a zero size and a transparent color.
     */
    private void initPaints() {
        screenWidth = MainActivity.screenWidth;
        screenHeight = MainActivity.screenHeight;
        aspectRatio = screenWidth / screenHeight;
        mediumTextSize = 0.032F;
        labelTextSize = 0.06F;
        smallTextSize = 0.032F;
        valueTextSize = 0.025F;
        strokeWidth = 0.005F;
        titleTextSize = 0.025F;
        measureTextSize = 20.0F;
        centerTextSize = 0.02F;
        textAccentColor = lightBlue;
        negativeColor = Color.RED;
        bandColor = lightGray;
        valueColor = Color.WHITE;
        textColor = Color.BLACK;
        labelColor = Color.WHITE;
        titleColor = Color.WHITE;
        unchangedCellColor = paleGray;
        dashColors = new int[]{Color.YELLOW, Color.GREEN};
        lineColor = Color.RED;
        emptyCellColor = midGray;
        labelPaint = createLabelPaint();
        highlightPaint = createHighlightPaint();
        valuePaint = createTextPaint();
        boldTextPaint = createBoldTextPaint();
        headerPaint = createValuePaint();
        createSideLabelPaints();
        titlePaint = createTitlePaint();
        axisPaints = createRightLabelPaints();
        backgroundPaint = createBackgroundPaint();
        borderPaint = createBorderPaint();
        dashedPaints = createDashedPaints();
        bitmapPaint = createBitmapPaint();
        gridPaint = createGridPaint();
        dashedPaint = createDashedPaint();
        measurePaint = createMeasurePaint();
        fillPaint = createFillPaint();
        whitePaint = createWhitePaint();
        // mapPosition is 0.14 / aspectRatio wide and 0.028 high, so on a view twice as wide as
        // tall it spans 0.07 of the width.
        mapPosition = new RectF(0.02F, 0.972F, 0.02F + 0.14F / aspectRatio, 1.0F);
    }


    /**
     * Draws one axis cell: column 0 is the row-label column, row 0 the column-header row and a
     * negative row the point-label row at the bottom of a transposed graph. A width or height of 0
     * means the standard size. It also sets the static topMargin, which drawMap computes the same
     * way.
     */
    private void drawCell(int column, int row, float width, float height, int zoom, String text, Canvas canvas) {
        float fontScale = zoom;
        float cellTopOffset = topMargin = fontScale * 0.02F;
        // Same row height as setViewport's cellHeight: 16 rows at zoom 1 give 0.944 / 17, about
        // 0.0555; 32 rows at zoom 2 give (0.944 - 0.02) / 17, about 0.0544, so half the rows fill
        // the table.
        float rowHeight = (rowCount == 1) ? cellHeight : (0.944F - (zoom - 1) * 0.02F) / (rowCount / (rowCount > 16 ? zoom : 1) + 1);
        float columnWidth = (width == 0.0F) ? ((column == 0) ? leftMargin : cellWidth) : width;
        if (height == 0.0F) height = rowHeight;
        // Cells after the label column start at leftMargin: column 3 with cellWidth 0.1 and
        // leftMargin 0.2 starts at 0.4. Point labels (row < 0) sit at column * width instead, so
        // point column 0 begins at 0.
        float left = (column > 0) ? (column - 1) * columnWidth + ((row < 0) ? columnWidth : leftMargin) : 0.0F;
        // Point labels take the last row above 0.944; other cells stack row by row under the top
        // margin.
        float top = ((row < 0) ? 0.944F - rowHeight - (zoom - 1) * 0.02F : row * height) + cellTopOffset;
        // Cells past the right edge or below the table are skipped, so drawMap's loops can run
        // over all remaining columns and rows.
        if (left > 1.0F | top > 0.944F) return;
        float bottom = height + top, right = left + columnWidth;
        // drawLines takes point pairs: these are the left and top edges, and hLines holds the
        // right and bottom edges.
        float[] vLines = new float[]{left, bottom, left, top, left, top, right, top};
        float[] hLines = new float[]{right, top, right, bottom, right, bottom, left, bottom};
        canvas.drawRect(left, top, right, top + rowHeight, fillPaint);
        canvas.drawLines(vLines, gridPaint);
        // Standard-size cells get white right and bottom edges; cells with an explicit width get
        // gray edges all round.
        canvas.drawLines(hLines, (width == 0.0F) ? whitePaint : gridPaint);

        // Text is centered in the cell, its baseline moved down by 0.006 per zoom step.
        drawScaledText(text, left + columnWidth / 2.0F, top + rowHeight / 2.0F + 0.006F * fontScale, fontScale, canvas, labelPaint);
    }

    /**
     * Marks the live cursor: finds the column and row whose labels the live values have reached,
     * scrolls a zoomed view so both stay visible, and redraws those two label cells in headerPaint
     * with the live values in bold.
     */
    private void drawAxisBars(int zoom, Canvas canvas) {
        if (graphicMode && !liveInGraph) return;
        int  startColumn = firstColumn, startRow = firstRow;
        float columnValue = liveValues[0], rowValue = liveValues[1];
        float valueMultiplier = oneDecimal ? 10.0F : 1.0F;
        float fontScale = zoom;
        float adjustedY = fontScale * 0.02F;
        float rowHeight = cellHeight;
        DecimalFormat valueFormat = new DecimalFormat("#.#");
        arrowFlags = 0; liveCursorShown = true;

        int currentColumn = columnCount - 1;
        // Picks the last column whose label, in whole tens, the value rounded to tens reaches:
        // with labels 0, 100 and 200 and a value of 150, 15.05 passes 10 but not 20, so column 1.
        for(; currentColumn > 0 && !((columnValue + 0.5F) / 10.0F >= columnLabels[currentColumn] / 10); --currentColumn);

        int currentRow = rowCount -1;
        // Picks the last row whose label in hundreds is not above the value in hundreds: labels
        // 1000 and 2000 with a value of 1500 compare 15 against 10 and 20, giving row 0; values
        // below every label also stop at row 0.
        for( ; currentRow > 0 && (int) (rowValue / 100.0F) < rowLabels[currentRow] / 100; --currentRow);

        // When zoomed, nudges firstColumn and firstRow one step at a time until the cursor cell is
        // in the shown half, keeping both between 0 and half the count.
        if(zoom > 1) {
            while (currentColumn >= columnCount/2 + firstColumn && firstColumn < columnCount/2) firstColumn += 1;
            while (currentColumn < firstColumn && firstColumn > 0) firstColumn -= 1;
            while (currentRow < rowCount/2 - firstRow && firstRow < rowCount/2) firstRow += 1;
            while (rowCount - currentRow <= firstRow && firstRow > 0) firstRow -= 1;

            // Stores -1 in liveValues[2] whenever either origin moved in this call.
            if ((startColumn != firstColumn) | (startRow != firstRow)) liveValues[2] = -1;

            // Bits 1/2/4/8: more columns to the left/right, more rows below/above
            arrowFlags |= (currentColumn - firstColumn > 0) ? 1 : 0;
            arrowFlags |= (currentColumn < firstColumn + columnCount / 2 - 1) ? 2 : 0;
            arrowFlags |= (rowCount - currentRow - 1 > firstRow) ? 4 : 0;
            arrowFlags |= (firstRow + currentRow - rowCount / 2 > 0) ? 8 : 0;

        }
        // The cursor's column header cell, placed relative to the first shown column.
        float cellX = leftMargin + (currentColumn - firstColumn) * cellWidth;
        float[] horizontalLine = new float[]{cellX, adjustedY + rowHeight, cellX, adjustedY, cellX, adjustedY, (cellX + cellWidth), adjustedY};
        float[] verticalLine = new float[]{(cellX+cellWidth), adjustedY, (cellX+cellWidth), (adjustedY+rowHeight), (cellX+cellWidth), (adjustedY+rowHeight), cellX, (adjustedY+rowHeight)};
        canvas.drawRect(cellX, adjustedY, (cellX+cellWidth), (adjustedY + rowHeight), headerPaint);
        canvas.drawLines(horizontalLine, gridPaint);
        canvas.drawLines(verticalLine, whitePaint);

        // With oneDecimal the live column value is shown divided by 10, matching the column
        // labels.
        drawScaledText(valueFormat.format(columnValue / valueMultiplier), cellX + (cellWidth/2), adjustedY + rowHeight/2 + (fontScale * 0.0086F), fontScale, canvas, boldTextPaint);
        // Puts the row cell where drawMap labels rowLabels[currentRow]: drawMap draws label index
        // rowCount - firstRow - rowEnd in row rowEnd, and this solves that for rowEnd.
        float rowCellY = adjustedY + ((rowCount - (currentRow + firstRow)) * rowHeight);
        float rowLabelX = (leftMargin + 0.0F);
        float[] horizontalRowLine = new float[]{0.0F, rowHeight + rowCellY, 0.0F, rowCellY, 0.0F, rowCellY, (rowLabelX), rowCellY};
        float[] verticalRowLine = new float[]{rowLabelX, rowCellY, rowLabelX, (rowCellY+rowHeight), rowLabelX, (rowCellY+rowHeight), 0.0F, (rowCellY+rowHeight)};
        canvas.drawRect(0.0F, rowCellY, rowLabelX, (rowCellY + rowHeight), headerPaint);
        canvas.drawLines(horizontalRowLine, gridPaint);
        canvas.drawLines(verticalRowLine, whitePaint);
        drawScaledText(valueFormat.format(rowValue), leftMargin / 2 + 0.0F, rowCellY + rowHeight/2 + (fontScale * 0.009F), fontScale, canvas, boldTextPaint);
    }

    /**
     * Writes the current values as tab-separated text. The first line holds the column labels
     * after an empty corner cell; then comes one line per row, starting with the last stored row,
     * each ended by CR LF. Only the first half of mapData is written. The writer is flushed and
     * closed in every case; an IO error is shown in an alert and logged when debug logging is on.
     */
    public static void exportTable(OutputStreamWriter writer) {
        // decimalDigits "2" makes "%.2f"; String.format uses the default locale, so the decimal
        // separator follows it.
        String decimalFormat = "%." + decimalDigits + "f";
        try {
            writer.append("\t");
            String header = (oneDecimal) ? "%.1f" : "%.0f";

            for (int column = 0; column < mapView.columnCount; column++) {
                // With oneDecimal a stored label of 125 is written as 12.5.
                float value = (float) columnLabels[column] / (oneDecimal ? 10 : 1);
                writer.append(String.format(header, value));
                writer.append("\t");
            }
            writer.append("\r\n");

            // Rows are written from the last stored row down, the same top-to-bottom order the
            // grid shows.
            for (int row = mapView.rowCount-1; row >= 0; row--) {
                writer.append(Integer.toString(rowLabels[row]));
                writer.append("\t");
                for (int column = 0; column < mapView.columnCount; column++) {
                    // Row r's cells start at r * columnCount.
                    writer.append(String.format(decimalFormat, mapData[(row*mapView.columnCount)+column]));
                    writer.append("\t");
                }
                writer.append("\r\n");
            }
        } catch (IOException ioException) {
            // An IO error stops the writing, so the output keeps only the lines already appended.
            mainActivity.showAlert(null, null, ioException.getMessage(), 0, 2, 2, 0);
            if (debugEnabled) Log.e("IDraw", Log.getStackTraceString(ioException));
        } finally {
            try {
                if (writer != null) {
                    writer.flush();
                    writer.close();
                }
            } catch (IOException closeException) {
                mainActivity.showAlert(null, null, closeException.getMessage(), 0, 2, 2, 0);
                if (debugEnabled) Log.e("IDraw", Log.getStackTraceString(closeException));
            }
        }
    }

    /**
     * Writes the current table as text to file. The name is kept as the next default in the save
     * dialog.
     */
    public static void export(File file, String name) {
        exportName = name;
        try {
            // A file that cannot be opened is reported and nothing is written; an opened writer is
            // closed by exportTable.
            exportTable(new OutputStreamWriter(new FileOutputStream(file)));
        } catch (FileNotFoundException e) {
            mainActivity.showAlert(null, null, e.getMessage(), 0, 2, 2, 0);
            if (debugEnabled) Log.e("IDraw", Log.getStackTraceString(e));
        }
    }

    /**
     * Opens the table at column and row; the label column takes 1 / (width + 1) of the view and
     * cell sizes follow from it. locked stops scrolling.
     */
    public void setViewport(int column, int row, int width, boolean locked) {
        savedFirstColumn = column;
        savedFirstRow = row;
        scrollLocked = locked;
        // width 4 gives a label column of 0.2, leaving 0.8 for the cells.
        leftMargin = 1.0F / (width + 1);
        // Cells share the grid as selectCell and drawCell count them: every column at zoom 1, and
        // the rows plus the header over the table height.
        cellWidth = (1.0F - leftMargin) * (columnCount > 10 ? zoomLevel : 1) / columnCount;
        // A single row gets a fixed 0.05; otherwise the shown rows plus one header row share the
        // height left after the zoom-dependent top margin.
        cellHeight = rowCount == 1 ? 0.05F : (0.944F - (zoomLevel - 1) * 0.02F) / (rowCount / (rowCount > 16 ? zoomLevel : 1) + 1);
        // Horizontal spacing of points in the transposed graph, where stored rows run across the
        // whole width.
        pointSpacing = 1.0F / rowCount;
        // An edit's offset keeps the values within what a cell holds.
        maxScroll = mainActivity.maxCellValue - maxValue;
        minScroll = mainActivity.minCellValue - minValue;
        // Values take the whole ramp; rows and columns (the graph lines) spread over it.
        colorScale = colorRampBlueRed;
        rowColors = new int[rowCount];
        columnColors = new int[columnCount];
        // Row i takes entry i * 32 / rowCount of the ramp: with 16 rows, every second color.
        for (int i = 0; i < rowCount; i++) rowColors[i] = colorScale[i * colorScale.length / rowCount];
        for (int i = 0; i < columnCount; i++) columnColors[i] = colorScale[i * colorScale.length / columnCount];
        // Must follow the assignments of savedFirstColumn and savedFirstRow, which it reads.
        updateOffsets();
    }

    /**
     * Draws the part of a graph segment inside the plot and returns false when none of it is
     * there. The plot starts right of the label column (at 0 when transposed), ends at 0.998, lies
     * below the header row and above 0.964, less the point-label row when transposed. Callers pass
     * the earlier point first, so startX does not exceed endX.
     */
    private boolean drawClippedLine(float startX, float startY, float endX, float endY, boolean transposedLayout, Canvas canvas, Paint paint) {
        float fromX = ((transposedLayout) ? 0.0F : leftMargin) + 0.002F;
        float topBound = topMargin + cellHeight + 0.002F;
        float toX = 0.998F;
        float bottomBound = 0.964F - ((transposedLayout) ? cellHeight : 0.0F) - 0.002F;
        float fromY;

        // A start left of the plot moves along the line to fromX: from (0.1, 0.5) to (0.3, 0.7)
        // with fromX 0.2 the start becomes (0.2, 0.6).
        if (startX < fromX) {
            if (endX < fromX) return false;
            startY = (fromX - startX) / (endX - startX) * (endY - startY) + startY;
            toX = endX;
        } else if (endX > 0.998F) {
            if (startX > 0.998F) return false;
            endY -= (endX - 0.998F) / (endX - startX) * (endY - startY);
            fromX = startX;
        } else {
            fromX = startX;
            toX = endX;
        }
        // y grows downward, so topBound is the smallest allowed y. From here on, fromY holds the
        // start y and fromX and toX the current ends.
        if (endY < topBound && endY < startY) {
            if (startY < topBound) return false;
            // The end moves to the top edge, keeping the fraction (topBound - startY) / (endY -
            // startY) of the x span measured from the start.
            toX = fromX + (topBound - startY) / (endY - startY) * (toX - fromX);
            endY = topBound;
            fromY = startY;
        } else if (startY < topBound) {
            if (endY < topBound) return false;
            // The start moves to where the line crosses the top edge, measured back from the end.
            fromX = toX - (endY - topBound) / (endY - startY) * (toX - fromX);
            fromY = topBound;
        } else {
            fromY = startY;
        }
        // A start below the bottom edge moves up to where the line crosses it.
        if (fromY > bottomBound && endY < fromY) {
            if (endY > bottomBound) return false;
            fromX = toX - (endY - bottomBound) / (endY - fromY) * (toX - fromX);
            fromY = bottomBound;
        } else if (endY > bottomBound) {
            if (fromY > bottomBound) return false;
            toX -= (endY - bottomBound) / (endY - fromY) * (toX - fromX);
            endY = bottomBound;
        }
        canvas.drawLine(fromX, fromY, toX, endY, paint);
        return true;
    }

    /**
     * Text sizes here are view units, too small for glyph rendering, so it multiplies the size by
     * 1000 and shrinks the canvas by 1000, dividing x also by aspectRatio so glyphs are not
     * stretched; the anchor is scaled up the same way so the text lands at (x, y). A size of 0.02
     * at scale 2 draws at 40. The paint's size is put back, so shared paints keep their setting.
     */
    private void drawScaledText(String text, float x, float y, float scale, Canvas canvas, Paint textPaint) {
        float originalTextSize = textPaint.getTextSize();
        textPaint.setTextSize(originalTextSize * 1000 * scale);
        canvas.save();
        canvas.scale(1.0F / aspectRatio / 1000.0F, 0.001F);
        canvas.drawText(text, x * 1000.0F * aspectRatio, y * 1000.0F, textPaint);
        canvas.restore();
        textPaint.setTextSize(originalTextSize);
    }

    /**
     * Draws text only if its anchor is inside the plot: half a cell right of the label column
     * (from 0 when transposed), a quarter cell short of the right edge unless right-aligned, below
     * the first two rows and above the bottom, less the point-label row when transposed.
     */
    private void drawTextIfVisible(String text, float x, float y, float scale, boolean transposedLayout, Canvas canvas, Paint textPaint) {
        boolean isRightAligned = textPaint.getTextAlign() == Paint.Align.RIGHT;
        if ((x >= (transposedLayout ? 0.0F : leftMargin + cellWidth / 2))
                && (x <= 1.0F - (isRightAligned ? 0.0F : cellWidth / 4))
                && (y > 2 * cellHeight)
                && (y < 0.964F - (transposedLayout ? cellHeight : 0.0F))) {
            drawScaledText(text, x, y, scale, canvas, textPaint);
        }
    }

    /**
     * Makes the arrow and marker images translucent, alpha 160 of 255.
     */
    private Paint createBitmapPaint() {
        Paint paint = new Paint();
        paint.setAlpha(160);
        return paint;
    }

    /**
     * Black centered text stored as valuePaint for the numbers inside grid cells.
     */
    private Paint createTextPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        paint.setColor(textColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0.005F);
        paint.setTextSize(titleTextSize);
        paint.setTextAlign(Paint.Align.CENTER);
        return paint;
    }

    /**
     * Bold variant used for the live cursor values in drawAxisBars.
     */
    private Paint createBoldTextPaint(){
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        paint.setColor(textColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0.005F);
        paint.setTextSize(titleTextSize);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        return paint;
    }

    /**
     * Dashed frames: index 0 yellow and index 1 green, which drawMap picks for reference and
     * compare mode; dash and gap are each 0.0025 of the view.
     */
    private Paint[] createDashedPaints() {
        Paint[] paints = new Paint[2];
        for (int i = 0; i < 2; i++) {
            paints[i] = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
            paints[i].setStyle(Paint.Style.STROKE);
            paints[i].setPathEffect(new DashPathEffect(new float[]{0.0025F, 0.0025F}, 0.0F));
            paints[i].setStrokeWidth(0.0025F);
        }
        paints[0].setColor(dashColors[0]);
        paints[1].setColor(dashColors[1]);
        return paints;
    }

    /**
     * Dashed line for the originals behind each graph line; drawMap sets its color to the line's
     * color before each use.
     */
    private Paint createDashedPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(new DashPathEffect(new float[]{0.0025F, 0.0025F}, 0.0F));
        paint.setStrokeWidth(0.002F);
        return paint;
    }

    /**
     * Gray frame drawn round the table when no other frame style applies.
     */
    private Paint createBackgroundPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(emptyCellColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0.001F);
        return paint;
    }

    /**
     * Gray lines for cell edges.
     */
    private Paint createGridPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0.001F);
        paint.setColor(Color.GRAY);
        return paint;
    }

    /**
     * White cell edges, also the paint for the protected-map image.
     */
    private Paint createWhitePaint(){
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0.001F);
        paint.setColor(Color.WHITE);
        return paint;
    }

    /**
     * Only used to measure the header text in pixels, so its size is in pixels, unlike the other
     * paints.
     */
    private Paint createMeasurePaint(){
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(measureTextSize);
        return paint;
    }

    /**
     * Shared fill whose color each caller sets just before drawing.
     */
    private Paint createFillPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0.002F);
        return paint;
    }

    /**
     * Red frame used when a protected map is shown in viewer mode or locked.
     */
    private Paint createBorderPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        paint.setColor(lineColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(strokeWidth);
        return paint;
    }

    /**
     * Moves every marked entry of selectionData[0] by half an adjust step times direction, all or
     * none: a first pass checks each marked entry and the second pass only runs if none would
     * leave the activity's cell range. In percent mode the step grows with the original value:
     * original 200, adjustStep 2 and direction 1 give 1 * 2, so 200 becomes 202. Returns false
     * when the move is refused or selectionData is null.
     */
    public boolean shiftSelectedValues(float direction) {
        if (selectionData == null) return false;
        float movementFactor = direction * mainActivity.adjustStep / 2.0F, scaleFactor;
        boolean validMovement = true;
        float rawValue;
        for (int i = 0; i < selectionData[3].length; i++) {
            // Only entries with bit 0 set take part.
            if (((int) selectionData[3][i] & 1) == 1) {
                float newValue;
                // Flag 3 keeps the mark bit and also sets bit 1.
                selectionData[3][i] = 3;
                if (percentMode & percentSupported) {
                    scaleFactor = selectionData[1][i] / 100.0F;
                    // A marked entry that is negative and counts as empty ends the call with false
                    // at once.
                    if(!((selectionData[0][i] < 0) & negativeIsEmpty)) {
                        rawValue = Math.round(selectionData[0][i] + (scaleFactor * movementFactor));
                        // Results below zero become 0.
                        newValue = (rawValue < 0) ? 0 : rawValue;
                    }
                    else return false;
                    // In percent mode an out-of-range result is written straight into the entry,
                    // as the maximum or one above the minimum, and the move is refused.
                    if ((int)newValue > mainActivity.maxCellValue){
                        selectionData[0][i] = mainActivity.maxCellValue;
                        validMovement = false;
                    }
                    else if ((int)newValue <= mainActivity.minCellValue){
                        selectionData[0][i] = mainActivity.minCellValue + 1.0F;
                        validMovement = false;
                    }
                } else {
                    // Without percent mode only the range is checked; nothing is written in this
                    // pass.
                    newValue = selectionData[0][i] + movementFactor;
                    if ((newValue > mainActivity.maxCellValue) | (newValue < mainActivity.minCellValue)) validMovement = false;
                }
            }
        }
        if(validMovement) {
            for (int i=0; i<selectionData[3].length; i++){
                float newCellValue;
                if (((int) selectionData[3][i] & 1) == 1) {
                    selectionData[3][i] = 3;
                    if (percentMode & percentSupported) {
                        scaleFactor = selectionData[1][i] / 100.0F;
                        // Recomputed from the same inputs, so the values match what the check pass
                        // accepted.
                        rawValue = Math.round(selectionData[0][i] + (scaleFactor * movementFactor));
                        // The change is rounded to a whole percent of the current value and
                        // applied as a factor: 200 rising to 202 is 1%, so 200 * 1.01 rounds to
                        // 202.
                        float percentageDiff = (int) (rawValue - selectionData[0][i]) * 100 / selectionData[0][i];
                        float scalingFactor = percentageDiff / 100.0F + 1.0F;
                        newCellValue = Math.round(selectionData[0][i] * scalingFactor);
                        // Make sure a change is still visible as at least one percent
                        if (selectionData[1][i] != 0 && Math.round((newCellValue / selectionData[1][i] - 1) * 100) == 0)
                            newCellValue++;
                    } else {
                        newCellValue = selectionData[0][i] + movementFactor;
                    }
                    selectionData[0][i] = newCellValue;
                }
            }
            // Set only when the move was applied.
            valuesModified = true;
        }
        return validMovement;
    }

    /**
     * Draws the whole view in one pass: background and title, column headers, row or point labels,
     * the corner cell, then the colored grid or the graph lines, the scroll arrows and the frame.
     * graphicMode, mapLocked and whether mapData is set choose the branch, and the selection
     * fields decide which headers, lines and labels stand out.
     */
    @SuppressLint("DefaultLocale")
    public void drawMap(Canvas canvas) {
        // About one pixel across, used as a gap so the darker background shows between grid cells;
        // unitHeight is the matching gap at the top and bottom of each cell.
        float unitWidth = 1.0F / screenWidth;
        float unitHeight = 0.944F / screenWidth;
        // Graph label text grows with zoom: zoom 2 gives 1.6.
        float scaleFactor = (zoomLevel > 1) ? zoomLevel * 0.8F : 1.0F;
        DecimalFormat decimalFormat = new DecimalFormat("#.#");
        float[] tableValues = mapData;
        String formatSpecifier = "%." + decimalDigits + "f";
        // Decodes the dragged range: start 305 and end 102 give columns 1 to 3 and rows 2 to 5.
        int startColumn = Math.min(selectionStart / 100, selectionEnd / 100);
        int endColumn = Math.max(selectionStart / 100, selectionEnd / 100);
        int startRow = Math.min(selectionStart % 100, selectionEnd % 100);
        int endRow = Math.max(selectionStart % 100, selectionEnd % 100);
        int lastColorIndex = colorScale != null ? colorScale.length - 1 : 0;
        // Recomputed here because the headers, the frame and the graph all measure from it.
        topMargin = zoomLevel * 0.02F;
        // A selected column turns the graph sideways: stored rows run across as points and each
        // column becomes a line.
        transposed = (cellSelected | axisSelected) && selectedCell / 100 != 0;
        fillPaint.setColor(darkGray);
        // The table background, which shows through the gaps left between cells.
        canvas.drawRect(0.0F, topMargin, 1.0F, 0.964F, fillPaint);
        drawScaledText(chartTitle, 0.5F, zoomLevel * 0.014F, scaleFactor, canvas, labelPaint);
        // Column headers from the first shown column; drawCell drops those past the right edge.
        // With no selection every header keeps its line color; with one, the selected column keeps
        // it and the rest turn gray, or green where a row is selected and that column is marked.
        for (int currentColumnIndex = 1; currentColumnIndex <= columnCount - firstColumn; currentColumnIndex++) {
            boolean drawArrows;
            if (!cellSelected & !rangeSelection & !axisSelected) {
                fillPaint.setColor(columnColors[firstColumn + currentColumnIndex - 1]);
                drawArrows = false;
            } else if (firstColumn + currentColumnIndex == selectedCell / 100) {
                fillPaint.setColor(columnColors[firstColumn + currentColumnIndex - 1]);
                drawArrows = !scrollLocked & zoomLevel > 1;
            } else {
                int paintColor;
                // With a row selected, selectionData[3] is indexed by column.
                if (cellSelected & hasActiveSelection & selectionData != null & selectedCell < 100 && ((int) selectionData[3][firstColumn + currentColumnIndex - 1] & 1) == 1) paintColor = greenColor;
                else paintColor = mediumGray;
                fillPaint.setColor(paintColor);
                drawArrows = false;
            }
            float columnLabel = columnLabels[firstColumn + currentColumnIndex - 1] / (oneDecimal ? 10.0F : 1.0F);
            drawCell(currentColumnIndex, 0, 0.0F, 0.0F, zoomLevel, decimalFormat.format(columnLabel), canvas);

            // Arrows appear only on the selected column's header, when the table has more than 10
            // columns, scrolling is allowed, the view is zoomed and viewer mode is off.
            if (!drawArrows || columnCount <= 10 || viewerMode) continue;
            // The left arrow shows while firstColumn is below half the columns, the right one
            // while it is above 0.
            if (firstColumn < columnCount / 2 & leftArrowBitmap != null)
                canvas.drawBitmap(leftArrowBitmap, null, new RectF((currentColumnIndex - 1) * cellWidth + leftMargin, topMargin + 0.14F * cellHeight, (currentColumnIndex - 1) * cellWidth + leftMargin + 0.7F * cellHeight / aspectRatio, topMargin + cellHeight * 0.9F), bitmapPaint);
            if (firstColumn > 0 & rightArrowBitmap != null)
                canvas.drawBitmap(rightArrowBitmap, null, new RectF(currentColumnIndex * cellWidth + leftMargin - 0.7F * cellHeight / aspectRatio, topMargin + 0.14F * cellHeight, currentColumnIndex * cellWidth + leftMargin, topMargin + cellHeight * 0.9F), bitmapPaint);
        }
        // One-row tables have no row labels; taller ones label each shown row, or, when
        // transposed, each point along the bottom.
        if (rowCount > 1) {
            // Counts down from the last shown row or point to 1.
            int rowEnd = rowCount - (transposed ? rowScroll : firstRow);
            while (rowEnd > 0) {
                if (!transposed) {
                    // With a selection only the row matching the selected row, less firstRow,
                    // keeps its color.
                    boolean shouldHighlightRow = !(cellSelected | rangeSelection | axisSelected) | rowEnd == (selectedCell - firstRow) % 100;
                    fillPaint.setColor(shouldHighlightRow ? rowColors[rowCount - firstRow - rowEnd] : mediumGray);
                    drawCell(0, rowEnd, 0.0F, 0.0F, zoomLevel, Integer.toString(rowLabels[rowCount - firstRow - rowEnd]), canvas);
                } else {
                    // Transposed, selectionData[3] is indexed by stored row, so marked points show
                    // green.
                    int rowLabelColor = ((selectionData != null) && ((int) selectionData[3][rowEnd + rowScroll - 1] & 1) == 1) ? greenColor : mediumGray;
                    fillPaint.setColor(rowLabelColor);
                    // Point labels show rowLabels in thousands with one decimal, and the leftmost
                    // gets a k: 2500 becomes 2.5k.
                    float rowValue = rowLabels[rowEnd + rowScroll - 1] / 1000.0F;
                    drawCell(rowEnd - 1, -1, pointSpacing, 0.0F, zoomLevel, String.format("%.1f", rowValue) + (rowEnd == 1 ? "k" : ""), canvas);
                }
                rowEnd--;
            }
            // liveCursorShown tells the arrow code below whether to mask the arrows with the
            // cursor's arrowFlags.
            if (liveDataEnabled && liveCursorEnabled) drawAxisBars(zoomLevel, canvas);
            else liveCursorShown = false;
        } else if (!graphicMode) {
            fillPaint.setColor(darkGray);
            drawCell(0, 1, 0.0F, 0.0F, zoomLevel, singleRowLabel, canvas);
        }
        fillPaint.setColor(mediumGray);
        // The corner cell is left blank when transposed.
        drawCell(0, 0, 0.0F, 0.0F, zoomLevel, transposed ? "" : MainActivity.cornerLabel, canvas);

        if (tableValues != null) {
            if (mapBitmap != null) canvas.drawBitmap(mapBitmap, null, mapPosition, null);
            // A null compareName is replaced so equals can run.
            if (compareName == null) compareName = "";
            String mapLabel;
            if (compareMode && !compareName.equals("")) {
                titlePaint.setTextSize(titleTextSize);
                mapLabel = compareName;
            } else {
                titlePaint.setTextSize(smallTextSize);
                mapLabel = mapName;
            }
            String measureHeader = referenceMode && showOriginal ? referenceHeaderText : headerText;
            // In reference mode with originals shown only the reference header appears; in graph
            // mode with a selection both are joined, as in "A & B".
            String axisValue = referenceMode ? (showOriginal ? referenceHeaderText : (graphicMode && selectedCell > 0 ? headerText + " & " + referenceHeaderText : headerText)) : measureHeader;

            // Half the header box width, from the measured pixel width less a per-character
            // allowance, divided by 2000 to reach view units; the box adds 0.025 on each side of
            // 0.5.
            float valueWidth = (measurePaint.measureText(axisValue) - axisValue.length() * aspectRatio / 2.0F) / 2000.0F;
            RectF headerRect = new RectF(0.5F - valueWidth - 0.025F, 0.97499996F, valueWidth + 0.5F + 0.025F, 0.997F);

            drawScaledText(mapLabel, 0.12F + mapPosition.left, 0.9968F, 1.0F, canvas, titlePaint);
            // Viewer mode draws the header itself; otherwise the activity shows it in headerRect
            // unless the map is locked.
            if (viewerMode) drawScaledText(axisValue, 0.5F, 0.997F, 1.0F, canvas, headerPaint);
            else if (!mapLocked) mainActivity.showHeaderLabel(axisValue, headerRect);

            if (!mapLocked) {
                int dataOffset = tableValues.length / 2;
                // An overlay index above 0 takes precedence over the map's own type.
                int valueType = valueTypes[overlayIndex <= 0 ? mapTypeIndex : overlayIndex];
                // When zoomed with axisScale 4 and overflowLimit above maxValue, the range gains
                // one more tick step.
                float rangeTop = maxValue + (zoomLevel > 1 && axisScale == 4.0F && overflowLimit > maxValue ? tickStep : 0.0F);
                // Value span per ramp entry: a range of 0 to 320 over 32 colors gives 10, so 155
                // lands on entry 15.
                float colorStep = (rangeTop - minValue) / colorScale.length;
                // Bit 0x100 of the layout flags enables the scroll arrows
                boolean arrowsEnabled = (layoutFlags & 0x100) == 256;

                if (!graphicMode) {
                    // Compare and reference modes can show the original half instead of the
                    // current one.
                    boolean useOriginal = (compareMode | referenceMode) && showOriginal;
                    fillPaint.setColor(emptyCellColor);
                    // Background under the cells, its bottom capped at 0.964 for tall tables.
                    canvas.drawRect(leftMargin, cellHeight + topMargin, 1.0F, Math.min((rowCount + 1) * cellHeight + topMargin, 0.964F) + 0.001F, fillPaint);
                    // i is the shown row from the top, starting from the lowest one inside the
                    // table; j counts shown columns from 1.
                    for (int i = rowCount - firstRow - 1; i >= 0; i--) {
                        for (int j = 1; j <= columnCount - firstColumn; j++) {
                            // Shown row i holds stored row rowCount - i - firstRow - 1: with 4
                            // rows, 8 columns and firstRow 0, the top row reads from index 24, the
                            // last stored row.
                            float originalValue = tableValues[dataOffset + (rowCount - i - firstRow - 1) * columnCount + j + firstColumn - 1];
                            float currentValue = tableValues[(rowCount - i - firstRow - 1) * columnCount + j + firstColumn - 1];
                            float cellValue = useOriginal ? originalValue : currentValue;

                            // Negative values count as empty and get a plain gray cell without
                            // text.
                            if (cellValue < 0.0F && negativeIsEmpty) {
                                fillPaint.setColor(mediumGray);
                                canvas.drawRect((j - 1) * cellWidth + leftMargin, (i + 1) * cellHeight + topMargin, j * cellWidth + leftMargin + unitWidth, (i + 2) * cellHeight + topMargin + unitHeight, fillPaint);
                            } else {
                                // Position in the ramp, clamped to its ends.
                                float colorPosition = (cellValue - minValue) / colorStep;
                                if (colorPosition < 0.0F) colorPosition = 0.0F;
                                if (colorPosition > lastColorIndex) colorPosition = lastColorIndex;
                                // Value types 9, 10 and 28 read the ramp from the other end.
                                if (valueType == 9 | valueType == 10 | valueType == 28) {
                                    colorPosition = lastColorIndex - colorPosition;
                                }
                                // Cells inside a range being dragged are highlighted and show the
                                // value with the pending offset: offset 10 gives value * 1.1 with
                                // percentDelta, else value + 10. The shown row is compared as i +
                                // firstRow + 1 because encoded rows count from 1.
                                if (selecting & j + firstColumn >= startColumn & firstColumn + j <= endColumn & i + firstRow + 1 >= startRow & i + firstRow + 1 <= endRow) {
                                    fillPaint.setColor(highlightColor);
                                    cellValue = (percentDelta) ? cellValue * (scrollOffset + 100.0F) / 100.0F : (cellValue + scrollOffset);
                                } else
                                    fillPaint.setColor(overlayIndex == 0 && showOriginal && originalValue == currentValue ? unchangedCellColor : colorScale[(int) colorPosition]);
                                float rowIndex = i + 1;
                                float cellTop = rowIndex * cellHeight + topMargin;
                                // Rows starting at or below 0.944 are not drawn.
                                if (cellTop < 0.944F) {
                                    float columnOffset = j - 1;
                                    float fillTop = cellTop + unitHeight;
                                    canvas.drawRect(leftMargin + columnOffset * cellWidth + unitWidth, fillTop, cellWidth * j + leftMargin, cellTop + cellHeight - unitHeight, fillPaint);
                                    // Mark cells that differ from the original map
                                    if ((compareMode | referenceMode) && overlayIndex == 0 && !useOriginal && originalValue != currentValue)
                                        canvas.drawRect(j * cellWidth + leftMargin - zoomLevel / aspectRatio * 0.006F, fillTop, j * cellWidth + leftMargin, fillTop + cellHeight / 4.0F, headerPaint);
                                    float textY = rowIndex * cellHeight + cellHeight / 2.0F + topMargin;
                                    // Value text is centered in the cell and grows with zoom.
                                    drawScaledText(String.format(formatSpecifier, cellValue), cellWidth / 2.0F + (leftMargin + columnOffset * cellWidth), zoomLevel * 0.009F + textY, zoomLevel, canvas, valuePaint);
                                }
                            }
                        }
                    }
                } else if (tickStep != 0.0F) {
                    // plotTop, offset by topMargin, is the y of the plot's base, raised by the
                    // point-label row when transposed; tall zoomed tables get extra height so
                    // scrolled rows can be shifted in.
                    float plotTop = 0.944F - topMargin + 0.02F - (transposed ? cellHeight : 0.0F);
                    float plotHeight = (rowCount > 16 && zoomLevel > 1 ? 0.944F - cellHeight - 0.02F : 0.0F) + plotTop - cellHeight;
                    // valueScale maps one value unit to view height, keeping axisScale * 0.0228
                    // free above and below: height 0.8, axisScale 5 and range 0 to 100 give (0.8 -
                    // 0.228) / 100 = 0.00572, and baseValue, the value at the plot's base, is
                    // about -19.9.
                    float valueScale = (plotHeight - axisScale * 0.0228F * 2.0F) / (rangeTop - minValue);
                    float baseValue = minValue - axisScale * 0.0228F / valueScale;
                    PointF[] lastPoints = new PointF[columnCount];
                    PointF[] lastOriginalPoints = new PointF[columnCount];
                    RectF markerRect = new RectF(0.0F, 0.0F, 0.0F, 0.0F);
                    // Zoomed tall tables shift every point down by (rowCount / 2 - firstRow) rows,
                    // so firstRow scrolls the graph vertically.
                    float verticalShift = zoomLevel > 1 && rowCount > 16 ? (rowCount / 2 - firstRow) * cellHeight : 0.0F;
                    // A typeFlags value of 8 gives one decimal; when bits 0x78 equal 32 the labels
                    // get a sign.
                    String axisFormat = typeFlags[valueType] == 8 ? "%.1f" : (typeFlags[valueType] & 0x78) == 32 ? "%+.0f" : "%.0f";

                    // Tick labels run from minValue to rangeTop in tickStep steps, right-aligned
                    // at the right edge and dropped outside the plot.
                    for (float tick = minValue; tick <= rangeTop; tick += tickStep) {
                        drawTextIfVisible(String.format(axisFormat, tick), 1.0F - 0.005F * scaleFactor,
                                topMargin + plotTop + 0.007F * scaleFactor - (tick - baseValue) * valueScale + verticalShift, scaleFactor, transposed, canvas, axisPaints[0]);
                    }
                    // A point with x 0 means no earlier point yet; the first valid value seeds it,
                    // so the first segment of a line has zero length.
                    for (int i = 0; i < columnCount; i++) {
                        lastPoints[i] = new PointF(0.0F, 0.0F);
                        lastOriginalPoints[i] = new PointF(0.0F, 0.0F);
                    }
                    // One pass per stored row; valueIndex and originalIndex walk mapData's two
                    // halves in step with the loops.
                    int remainingRows = rowCount;
                    int originalIndex = dataOffset;
                    int valueIndex = 0;
                    for (; remainingRows > 0; remainingRows--) {
                        // Transposed: stored row rowCount - remainingRows is one x position, and
                        // each column adds a point to its own line.
                        if (transposed) {
                            for (int column = 1; column < columnCount + 1; column++) {
                                // With a selection only the selected column's line is drawn.
                                boolean drawLine = !(cellSelected | rangeSelection | axisSelected) | column == selectedCell / 100;
                                // The originals behind each line are drawn dashed while an axis or
                                // selection is active and no overlay is shown.
                                if ((axisSelected | hasActiveSelection) && overlayIndex == 0) {
                                    float originalValue = mapData[(rowCount - remainingRows) * columnCount + column + dataOffset - 1];
                                    dashedPaint.setColor(columnColors[column - 1]);
                                    PointF originalPoint = new PointF((rowCount - remainingRows) * pointSpacing + pointSpacing / 2.0F, topMargin + plotTop - (originalValue - baseValue) * valueScale + verticalShift);
                                    if (lastOriginalPoints[column - 1].x == 0.0F && (originalValue >= 0.0F | !negativeIsEmpty)) lastOriginalPoints[column - 1] = originalPoint;
                                    if (drawLine && (originalValue >= 0.0F | !negativeIsEmpty)) {
                                        // All x values move left by rowScroll points before
                                        // clipping.
                                        drawClippedLine(lastOriginalPoints[column - 1].x - rowScroll * pointSpacing, lastOriginalPoints[column - 1].y, originalPoint.x - pointSpacing * rowScroll, originalPoint.y, true, canvas, dashedPaint);
                                        lastOriginalPoints[column - 1] = originalPoint;
                                    }
                                }
                                // When entries are marked, the value comes from selectionData[0],
                                // which shiftSelectedValues edits, instead of mapData.
                                float cellValue = hasCheckedRows & selectionData != null ? selectionData[0][valueIndex] : mapData[(rowCount - remainingRows) * columnCount + column - 1];
                                fillPaint.setColor(columnColors[column - 1]);
                                PointF valuePoint = new PointF((rowCount - remainingRows) * pointSpacing + pointSpacing / 2.0F, topMargin + plotTop - (cellValue - baseValue) * valueScale + verticalShift);
                                if (lastPoints[column - 1].x == 0.0F && (cellValue >= 0.0F | !negativeIsEmpty)) lastPoints[column - 1] = valuePoint;
                                if (drawLine && (cellValue >= 0.0F | !negativeIsEmpty)) {
                                    boolean lineVisible = drawClippedLine(lastPoints[column - 1].x - rowScroll * pointSpacing, lastPoints[column - 1].y, valuePoint.x - pointSpacing * rowScroll, valuePoint.y, true, canvas, fillPaint);
                                    // In viewer mode with a column selected, marked points get a
                                    // label with the change from the original; other points fall
                                    // through to the plain label below.
                                    if ((selectedCell >= 100 & viewerMode) && rowMarks[rowCount - remainingRows] > 0) {
                                        String valueText;
                                        if (percentMode & percentSupported) {
                                            float originalValue = mapData[(rowCount - remainingRows) * columnCount + column + dataOffset - 1];
                                            if (originalValue >= 0.0F | !negativeIsEmpty) {
                                                // Percent change is rounded: 110 against 100 gives
                                                // +10, shown as "110 (+10%)" with no decimals; no
                                                // change shows no bracket.
                                                float percent = Math.round((cellValue - originalValue) * 100.0F / originalValue);
                                                String percentageDifference = percent == 0.0F ? "" : " (" + (percent > 0.0F ? "+" : "") + (int) percent + "%)";
                                                valueText = String.format(formatSpecifier, cellValue) + percentageDifference;
                                            } else valueText = null;
                                        } else {
                                            float valueDifference = cellValue - mapData[(rowCount - remainingRows) * columnCount + column + dataOffset - 1];
                                            // The difference is hidden when ten times it truncates
                                            // to 0: 0.05 is hidden, 0.1 is shown.
                                            String valueDifferenceString = (int) (10.0F * valueDifference) == 0 ? "" : " (" + (valueDifference > 0.0F ? "+" : "") + String.format(formatSpecifier, valueDifference) + ")";
                                            valueText = String.format(formatSpecifier, cellValue) + valueDifferenceString;
                                        }
                                        if (valueText != null) {
                                            // Labels alternate above and below the point by parity
                                            // to reduce overlap.
                                            float labelY = valuePoint.y + ((valueIndex & 1) == 0 ? -0.015F : 0.03F) * scaleFactor;
                                            drawTextIfVisible(valueText, valuePoint.x - pointSpacing * rowScroll, labelY, scaleFactor, true, canvas, highlightPaint);
                                            float markerSize = 0.005F * scaleFactor;
                                            markerRect.left = valuePoint.x - rowScroll * pointSpacing - markerSize / aspectRatio;
                                            markerRect.top = valuePoint.y - markerSize;
                                            markerRect.right = valuePoint.x - pointSpacing * rowScroll + markerSize / aspectRatio;
                                            markerRect.bottom = valuePoint.y + markerSize;
                                            // A dot is drawn for points whose mark has bit 0 set
                                            // and that lie inside the plot.
                                            if (viewerMode && (rowMarks[rowCount - remainingRows] & 1) == 1
                                                    && markerRect.top > topMargin + cellHeight + 0.002F && markerRect.bottom < 0.964F - cellHeight)
                                                canvas.drawOval(markerRect, fillPaint);
                                        }
                                    } else if (lineVisible & selectedCell >= 100) {
                                        float pointY = valuePoint.y;
                                        boolean evenRow = (remainingRows & 1) == 0;
                                        float labelY = pointY + ((evenRow & pointY > cellHeight * 2.0F + 0.02F) || pointY > 0.944F - cellHeight - 0.02F ? -0.015F : 0.03F) * scaleFactor;
                                        drawTextIfVisible(String.format(formatSpecifier, cellValue), valuePoint.x - pointSpacing * rowScroll, labelY, scaleFactor, true, canvas, highlightPaint);
                                    }
                                    // Skipped empty values leave lastPoints unchanged, so the next
                                    // segment joins across the gap.
                                    lastPoints[column - 1] = valuePoint;
                                }
                            }
                            // valueIndex counts stored rows here.
                            valueIndex++;
                        } else {
                            // Not transposed: each stored row is one line across the columns, and
                            // remainingRows equals its encoded row number, so with a selection
                            // only the selected row is drawn.
                            boolean drawLine = !(cellSelected | rangeSelection | axisSelected) | remainingRows == selectedCell % 100;
                            if ((axisSelected | hasActiveSelection) && overlayIndex == 0) {
                                float originalValue = mapData[originalIndex];
                                // The dashed line starts at the first column's original value.
                                PointF previousPosition = new PointF(leftMargin + cellWidth / 2.0F, topMargin + plotTop - (originalValue - baseValue) * valueScale + verticalShift);
                                dashedPaint.setColor(rowColors[rowCount - remainingRows]);
                                for (int column = 1; column < columnCount + 1; column++) {
                                    float value = mapData[originalIndex];
                                    if (drawLine && (value >= 0.0F | !negativeIsEmpty)) {
                                        PointF originalPoint = new PointF(leftMargin + cellWidth / 2.0F + (column - 1) * cellWidth, topMargin + plotTop - (value - baseValue) * valueScale + verticalShift);
                                        drawClippedLine(previousPosition.x - firstColumn * cellWidth, previousPosition.y, originalPoint.x - cellWidth * firstColumn, originalPoint.y, false, canvas, dashedPaint);
                                        previousPosition = originalPoint;
                                    }
                                    // originalIndex advances for every column, drawn or not,
                                    // staying aligned with mapData.
                                    originalIndex++;
                                }
                            }
                            // Marked entries again take their values from selectionData[0],
                            // indexed by column here.
                            float firstValue = hasCheckedRows & selectionData != null ? selectionData[0][0] : mapData[valueIndex];
                            PointF previousPosition = new PointF(leftMargin + cellWidth / 2.0F, topMargin + plotTop - (firstValue - baseValue) * valueScale + verticalShift);
                            fillPaint.setColor(rowColors[rowCount - remainingRows]);
                            for (int column = 1; column < columnCount + 1; column++) {
                                float cellValue = hasCheckedRows & selectionData != null ? selectionData[0][column - 1] : mapData[valueIndex];
                                if (drawLine && (cellValue >= 0.0F | !negativeIsEmpty)) {
                                    PointF valuePoint = new PointF(leftMargin + cellWidth / 2.0F + (column - 1) * cellWidth, topMargin + plotTop - (cellValue - baseValue) * valueScale + verticalShift);
                                    boolean lineVisible = drawClippedLine(previousPosition.x - firstColumn * cellWidth, previousPosition.y, valuePoint.x - cellWidth * firstColumn, valuePoint.y, false, canvas, fillPaint);
                                    // In viewer mode with a row selected, marked columns get a
                                    // value label with the change from the original.
                                    if (selectedCell % 100 > 0 & viewerMode && columnMarks[column - 1] > 0) {
                                        String valueText;
                                        if (percentMode & percentSupported) {
                                            float originalValue = mapData[valueIndex + dataOffset];
                                            if (!(originalValue >= 0.0F | !negativeIsEmpty)) {
                                                valueText = null;
                                            } else {
                                                float percent = Math.round((cellValue - originalValue) * 100.0F / originalValue);
                                                String percentageDifference = percent == 0.0F ? "" : " (" + (percent > 0.0F ? "+" : "") + (int) percent + "%)";
                                                valueText = String.format(formatSpecifier, cellValue) + percentageDifference;
                                            }
                                        } else {
                                            float valueDifference = cellValue - mapData[valueIndex + dataOffset];
                                            String valueDifferenceString = (int) (10.0F * valueDifference) == 0 ? "" : " (" + (valueDifference > 0.0F ? "+" : "") + String.format(formatSpecifier, valueDifference) + ")";
                                            valueText = String.format(formatSpecifier, cellValue) + valueDifferenceString;
                                        }
                                        if (valueText != null) {
                                            float verticalOffset = valuePoint.y + ((column & 1) == 0 ? -0.015F : 0.03F) * scaleFactor;
                                            drawTextIfVisible(valueText, valuePoint.x - cellWidth * firstColumn, verticalOffset, scaleFactor, false, canvas, highlightPaint);
                                            float markerSize = 0.005F * scaleFactor;
                                            markerRect.left = valuePoint.x - firstColumn * cellWidth - markerSize / aspectRatio;
                                            markerRect.top = valuePoint.y - markerSize;
                                            markerRect.right = valuePoint.x - cellWidth * firstColumn + markerSize / aspectRatio;
                                            markerRect.bottom = valuePoint.y + markerSize;
                                            if (viewerMode && (columnMarks[column - 1] & 1) == 1 && markerRect.top > cellHeight + topMargin + 0.002F && markerRect.bottom < 0.964F)
                                                canvas.drawOval(markerRect, fillPaint);
                                        }
                                    } else if (lineVisible & selectedCell > 0) {
                                        float pointY = valuePoint.y;
                                        // Labels go above the point on even columns when there is
                                        // room and always when near the bottom.
                                        float verticalOffset = pointY + ((((column & 1) == 0) & (pointY > cellHeight * 2.0F + 0.02F)) || pointY > 0.924F ? -0.015F : 0.03F) * scaleFactor;
                                        drawTextIfVisible(String.format(formatSpecifier, cellValue), valuePoint.x - cellWidth * firstColumn, verticalOffset, scaleFactor, false, canvas, highlightPaint);
                                    }
                                    previousPosition = valuePoint;
                                }
                                // valueIndex advances for every column, drawn or not.
                                valueIndex++;
                            }
                        }
                    }
                }
                // Arrows show only when zoomed and layoutFlags bit 0x100 is set; each arrow needs
                // its bit in computeArrowFlags, in layoutFlags and, while the live cursor is
                // shown, in arrowFlags too.
                if ((zoomLevel > 1) & arrowsEnabled) {
                    int arrows = computeArrowFlags();
                    if (liveCursorShown) arrows &= arrowFlags;
                    // Transposed graphs scroll by points with bits 0x10 and 0x20; otherwise bits 1
                    // and 2 scroll columns.
                    if (transposed) {
                        if ((leftArrowBitmap != null) & ((layoutFlags & arrows & 0x10) == 16))
                            canvas.drawBitmap(leftArrowBitmap, null, new RectF(0.0F, 0.482F, 0.07F / aspectRatio + 0.0F, 0.56200004F), bitmapPaint);
                        if ((rightArrowBitmap != null) & ((layoutFlags & arrows & 0x20) == 32))
                            canvas.drawBitmap(rightArrowBitmap, null, new RectF(1.0F - 0.07F / aspectRatio, 0.482F, 1.0F, 0.56200004F), bitmapPaint);
                    } else {
                        if ((leftArrowBitmap != null) & ((layoutFlags & arrows & 1) == 1))
                            canvas.drawBitmap(leftArrowBitmap, null, new RectF(rowCount == 1 ? 0.0F : leftMargin, 0.482F, (rowCount == 1 ? 0.0F : leftMargin) + 0.07F / aspectRatio, 0.56200004F), bitmapPaint);
                        if ((rightArrowBitmap != null) & ((layoutFlags & arrows & 2) == 2))
                            canvas.drawBitmap(rightArrowBitmap, null, new RectF(1.0F - 0.07F / aspectRatio, 0.482F, 1.0F, 0.56200004F), bitmapPaint);
                    }
                    // Bit 4 shows the center image just under the header and bit 8 the corner
                    // image near the bottom.
                    if ((centerBitmap != null) & ((layoutFlags & arrows & 4) == 4))
                        canvas.drawBitmap(centerBitmap, null, new RectF(0.5F - 0.04F / aspectRatio, cellHeight + topMargin, 0.04F / aspectRatio + 0.5F, cellHeight + topMargin + 0.07F), bitmapPaint);
                    if (((arrows & layoutFlags & 8) == 8) & (cornerBitmap != null))
                        canvas.drawBitmap(cornerBitmap, null, new RectF(0.5F - 0.04F / aspectRatio, topMargin + 0.944F - (transposed ? cellHeight : 0.0F) - 0.09F, 0.04F / aspectRatio + 0.5F, topMargin + 0.944F - (transposed ? cellHeight : 0.0F) - 0.02F), bitmapPaint);
                }
            }
            else {
                // A locked map shows the protected image and a message instead of the values.
                mapProtected = true;
                canvas.drawBitmap(protectedBitmap, null, new RectF((columnCount + 2) * cellWidth / 2.0F - 0.1F / aspectRatio, rowCount * cellHeight / 2.0F - 0.16F, cellWidth * (columnCount + 2) / 2.0F + 0.1F / aspectRatio, cellHeight * rowCount / 2.0F + 0.08F), whitePaint);
                drawScaledText("This Map is protected", cellWidth * (columnCount + 2) / 2.0F, cellHeight * rowCount / 2.0F + 0.14F, 1.0F, canvas, headerPaint);
            }

            // The frame is red for a protected map in viewer or locked mode, dashed yellow in
            // reference mode or green in compare mode without an overlay, and gray otherwise.
            canvas.drawLines(new float[]{0.0F, topMargin, 0.0F, 0.964F, 0.0F, 0.964F, 1.0F, 0.964F, 1.0F, 0.964F, 1.0F, topMargin, 1.0F, topMargin, 0.0F, topMargin}, (((viewerMode | mapLocked) & mapProtected) ? borderPaint : ((compareMode | referenceMode) && overlayIndex == 0) ? dashedPaints[compareMode ? 1 : 0] : backgroundPaint));
        } else {
            // Without data only the no-map text from the app resources is drawn.
            String noMapMessage = MainActivity.appContext.getText(R.string.no_map).toString();
            drawScaledText(noMapMessage, cellWidth * (columnCount + 2) / 2.0F, topMargin + cellHeight * rowCount / 2.0F, 1.0F, canvas, headerPaint);
        }

    }

    /**
     * Handles touches on the graph's axes: the label column picks a row, the header row a column,
     * and the point-label row of a transposed graph a row by x. Returns the touched row for action
     * 8 and 2 for a point-label touch; otherwise 1, including every touch outside graph mode.
     */
    public int handleTouch(float x, float y, int action) {
        if (!graphicMode) return 1;
        int columnDivisor = columnCount > 10 ? zoomLevel : 1;
        // Touch x to a shown column counted from 1: with leftMargin 0.2, x 0.6, 32 columns and
        // divisor 2, 0.4 / 0.8 * 16 + 1 = 9.
        int startColumn = (int) ((x - leftMargin) / (1.0F - leftMargin) * columnCount / columnDivisor + 1.0F);
        // Row index from y, near 0 for the header row.
        int startRow = (int) ((y - cellHeight + zoomLevel * 0.02F) / cellHeight);
        // Point index across a transposed graph.
        int columnNumber = (int) (x / pointSpacing);
        if (action == 8) return startRow;
        // Touch-down clears the row taken from points and remembers the starting row.
        if (action == 0) {
            lastRow = 0;
            pointerRow = startRow;
            // For tall tables with nothing selected, rowScroll becomes rowCount / zoomLevel -
            // firstRow when zoomed, else 0.
            if (selectedCell == 0 & rowCount > 16) rowScroll = zoomLevel > 1 ? rowCount / zoomLevel - firstRow : 0;
        }
        // Scroll offsets apply only to touches on the header row (columns) or the label column
        // (rows).
        int targetColumn = startColumn + (startColumn >= 1 && startRow < 1 ? firstColumn : 0);
        int targetRow = startRow + (startRow >= 1 && targetColumn < 1 ? firstRow : 0);
        if (targetColumn > columnCount) targetColumn = columnCount;
        if (targetRow > rowCount) targetRow = rowCount;
        // A touch in the label column selects that row; once a column is selected or a row came
        // from points, the row is taken from the touch's x instead.
        if (targetColumn < 1 && targetRow > 0) {
            if (selectedCell > 99 | lastRow > 0) lastRow = rowCount - (columnNumber + rowScroll);
            selectedCell = lastRow > 0 ? lastRow : targetRow;
            axisSelected = true;
            return 1;
        } else if (rowCount > 1 && targetColumn > 0 && targetRow < 1) {
            if (pointerRow < 1) {
                selectedCell = targetColumn * 100;
                axisSelected = true;
                if (action == 0) scrollLocked = true;
            }
            return 1;
        } else if (selectedCell / 100 > 0 && targetRow == rowCount / (rowCount > 16 ? zoomLevel : 1)) {
            lastRow = selectedCell = rowCount - (columnNumber + rowScroll);
            axisSelected = true;
            scrollLocked = true;
            return 2;
        } else if (((layoutFlags & 0x100) == 0) && (action == 2)) {
            if ((selectedCell = lastRow) == 0) axisSelected = false;
            if ((zoomLevel > 1) & (rowCount > 16)) firstRow = rowCount / zoomLevel - rowScroll;
        }

        return 1;
    }

    // Cells are encoded as column * 100 + row
    public int selectCell (float x, float y, int action, boolean isDrawing) {
        // Turns a touch into a selection and returns 1 when the caller should redraw, else 0, plus
        // 16 for touches in the header row, the label column, or the point-label row while a
        // column is selected. Graph mode picks and marks rows or columns; the grid drags a range.
        // Action 8 clears everything and action 10 selects row 1.
        int result;
        int columnDivisor = columnCount > 10 ? zoomLevel : 1;
        int rowDivisor = rowCount > 16 ? zoomLevel : 1;
        // Adding 0.8 before truncating moves each column's start 0.2 of a cell right: with 16
        // columns over 0.8 and leftMargin 0.2, x 0.205 gives 0.9, column 0, and x 0.215 gives 1.1,
        // column 1.
        float startColumn = (x - leftMargin) / (1.0F - leftMargin) * columnCount / columnDivisor + 0.8F;
        // Row from y, below 1 in the header row.
        float startRow = (y - cellHeight - zoomLevel * 0.02F) / cellHeight + 1.0F;
        float columnNumber = x / pointSpacing + 1.0F;
        float column = (startColumn > 1.0F ? firstColumn : 0.0F) + startColumn;
        float row = (startRow > 1.0F ? firstRow : 0.0F) + startRow;
        // Point index from x for a transposed graph, plus rowScroll past the first point.
        float pointIndex = columnNumber + (columnNumber > 1.0F ? rowScroll : 0.0F);
        if (column > columnCount) column = columnCount;
        // Rows past the table count as header row 0; the corner cell counts as row 1 of the label
        // column.
        if (row > rowCount + 1) row = 0.0F;
        if (row < 1.0F) row = 0.0F;
        if ((column < 1.0F) && (row < 1.0F)) row = 1.0F;
        if (pointIndex > rowCount) pointIndex = rowCount;
        if (pointIndex < 1.0F) pointIndex = 1.0F;
        if (startRow > rowCount) startRow = rowCount;
        if (startRow < 0.0F) startRow = 0.0F;

        int columnCode = (int) column * 100;
        // In graph mode a touch on a column past the first, within two rows of the top, counts as
        // a header touch; touchY is then pinned to cellHeight so the header tests below pass.
        boolean headerTouch = graphicMode & columnCode > 100 & (int) column > 0;
        float touchY = cellHeight;
        if (headerTouch & y <= 2.0F * touchY) row = 0.0F;
        else touchY = y;

        int cell = columnCode + (int) row;
        // highlightMode is true when any entry of the selection is marked.
        if (selectionData != null) {
            boolean anyChecked = false;
            for (int i=0; i<selectionData[3].length; i++) {
                if (((int) selectionData[3][i] & 1) == 1) anyChecked = true;
            }
            highlightMode = anyChecked;
        }
        boolean rowLabelTouch = touchY > cellHeight & column < 1.0F & selectedCell < 100;
        // Valid when the touch hits the label column with no column selected and no marked row
        // selection, or the header row, unless a selected column has marks; or, with an active
        // column selection, a row at or past the last shown row.
        boolean selectionValid = (((rowLabelTouch & !(selectedCell < 100 & hasCheckedRows) | touchY <= cellHeight & column > 0.0F) & !(hasCheckedRows & selectedCell >= 100)
                | selectedCell >= 100 & hasActiveSelection & row - firstRow >= rowCount / rowDivisor) ? cell : -1.0F) != -1.0F;

        // Action 8 clears the whole selection and range state; while drawing, selectedCell is
        // kept.
        if (action == 8) {
            hasActiveSelection = cellSelected = rangeSelection = selecting = hasCheckedRows = rangeSelected = valuesModified = false;
            selectionType = 0;
            scrollOffset = 0.0F;
            selectionStart = selectionEnd = 0;
            if(!isDrawing) selectedCell = -1;
            lastToggledIndex = -1;
            selectionData = null;
            result = 1;
        } else if (action != 10) {
            result = 0;
        } else {
            hasActiveSelection = cellSelected = true;
            rangeSelection = selecting = hasCheckedRows = rangeSelected = valuesModified = false;
            selectionType = 0;
            scrollOffset = 0.0F;
            selectionStart = selectionEnd = 0;
            selectedCell = 1;
            lastToggledIndex = -1;
            buildSelectionData();
            result = 1;
        }
        if (selectionValid & graphicMode) {
            // A negative row part is replaced by the plain column.
            if (cell % 100 < 0) cell = (int) (firstColumn + column) * 100;
            if (action == 0) {
                if (!hasCheckedRows & hasActiveSelection) {
                    // The first touch decides what gets marked: 2 for a header touch, 1 for a
                    // label or point touch. Marking starts when columns are touched with a row
                    // selected, or rows with a column selected.
                    selectionType = (cell >= 100 & touchY <= cellHeight) ? 2 : (cell % 100 > 0) ? 1 : 0;
                    hasCheckedRows = (selectionType == 2 && selectedCell % 100 > 0) | (selectionType == 1 && selectedCell >= 100);
                }
                if (hasCheckedRows) {
                    // Type 2 marks a column by its header, type 1 a stored row by its point index.
                    if (selectionType != 2) column = (selectionType == 1) ? pointIndex : 0.0F;
                    int index = (int) column;
                    lastToggledIndex = index;
                    if ((index > 0) & (selectionData != null)) {
                        if ((selectionData[0][index - 1] >= 0.0F) | !negativeIsEmpty) {
                            // XOR toggles bit 0, and the mark is also stored in columnMarks or
                            // rowMarks so buildSelectionData finds it again.
                            int mark = (int) selectionData[3][index - 1] ^ 1;
                            selectionData[3][index - 1] = mark;
                            if (selectionType == 2) columnMarks[index - 1] = (byte) mark;
                            else rowMarks[index - 1] = (byte) mark;
                        }
                    }
                } else {
                    cellSelected = true;
                    selectedCell = cell;
                }
                result = 1;
            } else if (action == 1) {
                // Without marks, a drag moves the selection and asks for a redraw only when the
                // cell changed.
                if (!hasCheckedRows) {
                    result = selectedCell != cell ? 1 : 0;
                    selectedCell = cell;
                } else {
                    if (selectionType != 2) column = (selectionType == 1) ? pointIndex : 0.0F;
                    int index = (int) column;
                    // While dragging, an entry toggles only when the index differs from the last
                    // one toggled.
                    if ((index > 0) & (index != lastToggledIndex) & (selectionData != null)) {
                        // As on touch-down, an entry that is negative and counts as empty is not
                        // marked.
                        if ((selectionData[0][index - 1] >= 0.0F) | !negativeIsEmpty) {
                            int mark = (int) selectionData[3][index - 1] ^ 1;
                            selectionData[3][index - 1] = mark;
                            if (selectionType == 2) columnMarks[index - 1] = (byte) mark;
                            else rowMarks[index - 1] = (byte) mark;
                        }
                        lastToggledIndex = index;
                        result = 1;
                    } else {
                        result = 0;
                    }
                }
            } else if (action == 2 && !hasCheckedRows) {
                buildSelectionData();
                result = 1;
            }
        } else if (!graphicMode) {
            if (action == 0) {
                scrollOffset = 0.0F;
                selectionStart = selectionEnd = cell;
                selecting = true;
                result = 1;
            } else if (action == 1) {
                result = (selectionEnd != cell) ? 1 : 0;
                selectionEnd = cell;
            } else if (action == 2) {
                int minColumn = Math.min(selectionStart / 100, selectionEnd / 100);
                int maxColumn = Math.max(selectionStart / 100, selectionEnd / 100);
                int minRow = Math.min(selectionStart % 100, selectionEnd % 100);
                int maxRow = Math.max(selectionStart % 100, selectionEnd % 100);
                // Start 305 and end 102 give rangeStart 102 and rangeEnd 305.
                rangeStart = minColumn * 100 + minRow;
                rangeEnd = maxColumn * 100 + maxRow;
                // A range counts only when both its row and column parts are non-zero.
                rangeSelected = minRow + maxRow > 0 && minColumn + maxColumn > 0;
                result = 1;
            }
        }
        return result + (((startRow < 1.0F) | (startColumn < 1.0F) | ((int) startRow == rowCount / rowDivisor) & (selectedCell / 100 > 0)) ? 16 : 0);
    }
    /**
     * Selects an encoded cell from code and rebuilds selectionData; buildSelectionData then sets
     * hasCheckedRows and may set selectionType again from the stored marks.
     */
    public void setSelection(int point) {
        selectionType = point >= 100 ? 2 : ((point % 100 > 0 ? 1 : 0));
        hasCheckedRows = (selectionType == 2 & (point % 100) > 0) ? true : false;
        cellSelected = true;
        selectedCell = point;
        buildSelectionData();
    }

    /**
     * Copies the selected column (one entry per stored row) or, when the column part is 0, the
     * selected row (one entry per column) from both halves of mapData into selectionData, taking
     * each mark from bit 0 of rowMarks or columnMarks. A selectedCell of 0 or below leaves
     * selectionData null and hasActiveSelection false.
     */
    private void buildSelectionData() {
        int originalOffset = mapData.length / 2;
        int selectedRow = selectedCell % 100;
        int selectedColumn = selectedCell / 100;
        boolean anyMarked = false;
        selectionData = null;
        hasActiveSelection = selectedCell > 0;
        if (selectedColumn > 0) {
            selectionData = new float[4][rowCount];
            for (int i = 0; i < rowCount; i++) {
                // Values are truncated before the sign test, so -0.5 gives 0 and keeps its mark.
                int truncatedValue = (int) mapData[i * columnCount + selectedColumn - 1];
                selectionData[0][i] = mapData[i * columnCount + selectedColumn - 1];
                selectionData[1][i] = mapData[(i * columnCount) + originalOffset + selectedColumn - 1];
                selectionData[3][i] = ((truncatedValue < 0) && negativeIsEmpty) ? 0F : (rowMarks[i] & 1);
                // Any row mark on a selected column makes row marking the selection type.
                if (rowMarks[i] > 0) {
                    selectionType = 1;
                    anyMarked = true;
                }
            }
        } else if ((selectedRow > 0)) {
            selectionData = new float[4][columnCount];
            // Encoded row 2 is the second row from the top, stored row rowCount - 2.
            int rowStart = columnCount * (rowCount - selectedRow);
            for (int i=0; i<columnCount; i++) {
                int truncatedValue = (int) mapData[rowStart + i];
                selectionData[0][i] = mapData[rowStart + i];
                selectionData[1][i] = mapData[originalOffset + rowStart + i];
                selectionData[3][i] = ((truncatedValue < 0) && negativeIsEmpty) ? 0F : (columnMarks[i] & 1);
                if (columnMarks[i] > 0) {
                    selectionType = 2;
                    anyMarked = true;
                }
            }
        }
        hasCheckedRows = anyMarked;
    }
    /**
     * Resets the view origin at zoom 1; when zoomed, restores the saved origin on each axis large
     * enough to scroll (over 10 columns, over 16 rows), and rowScroll follows savedFirstRow for
     * tall tables, else 0.
     */
    public void updateOffsets() {
        int scroll = 0;
        if (mapView.zoomLevel == 1) {
            firstColumn = firstRow = 0;
        } else {
            firstColumn = columnCount > 10 ? savedFirstColumn : 0;
            firstRow = rowCount > 16 ? savedFirstRow : 0;
            if (rowCount > 16) scroll = savedFirstRow;
        }
        rowScroll = scroll;
    }
    /**
     * Applies the pending change of the cells being selected to mapData, as drawMap shows it.
     */
    public void applySelection() {
        // Comparing encoded cells orders them by column first, since rows stay below 100, so the
        // smaller cell / 100 is the lower column; rows start at 1 to skip the header row, and
        // shown row r is stored row rowCount - r.
        for (int column = Math.min(selectionStart, selectionEnd) / 100; selecting && column > 0 && column <= Math.max(selectionStart, selectionEnd) / 100; column++)
            for (int row = Math.max(Math.min(selectionStart % 100, selectionEnd % 100), 1); row <= Math.max(selectionStart % 100, selectionEnd % 100); row++) {
                int index = (rowCount - row) * columnCount + column - 1;
                // percentDelta scales by (offset + 100) / 100, so an offset of 10 turns 50 into
                // 55; otherwise the offset is added.
                mapData[index] = percentDelta ? mapData[index] * (scrollOffset + 100.0F) / 100.0F : mapData[index] + scrollOffset;
            }
    }
    /**
     * Keeps the pending offset within the limits setViewport derived from the activity's cell
     * range: with maxCellValue 255 and maxValue 250 the offset can rise to 5.
     */
    public void scrollBy(float scrollAmount) {
        scrollOffset += scrollAmount;
        if(scrollOffset > maxScroll) scrollOffset = maxScroll;
        if(scrollOffset < minScroll) scrollOffset = minScroll;
    }
    /**
     * Returns which scroll arrows may show when zoomed: 0x10 and 0x20 for points of a transposed
     * tall table, 1 and 2 for tables over 10 columns, 4 and 8 for tables over 16 rows; nothing
     * while scrolling is locked. The lower bit of each pair stays set until the origin reaches
     * half the count: with 32 rows, rowScroll 0 gives 16, 10 gives 48 and 16 gives 32.
     */
    public int computeArrowFlags() {
        int flags = 0;
        if (zoomLevel == 1) return 0;
        if (transposed && !scrollLocked && rowCount > 16) {
            flags = rowScroll != 0 ? (rowScroll >= rowCount/2 ) ? 0: 16 : 16;
            flags += (rowScroll > 0) ? 32 : 0;
        }
        if (!scrollLocked && columnCount > 10) {
            flags += (firstColumn != 0) ? (firstColumn >= columnCount/2 ) ? 0: 1 : 1;
            flags += (firstColumn > 0) ? 2 : 0;
        }
        if (!scrollLocked && rowCount > 16) {
            flags += (firstRow != 0) ? (firstRow >= rowCount/2 ) ? 0: 4 : 4;
            flags += (firstRow > 0) ? 8 : 0;
        }
        return flags;
    }
}

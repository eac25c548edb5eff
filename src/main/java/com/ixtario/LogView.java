/*
 * Plots log series over time in a custom Android view, drawing in fixed virtual units of 1200 by
 * 800 that are scaled to the view's real size. A size change calls rebuildCache, which makes a
 * background bitmap, computes the scale factors and button rectangles, and clamps the viewport.
 * onDraw then draws that bitmap, the grid, each enabled series (trimmed by visiblePoints and
 * plotted by drawSeries), the cursor, the buttons, and drawOverlay's axis labels and legend. Touch
 * handling changes viewportStart, viewportSize, zoomIndex and cursorX, then invalidates. Series
 * visibility is kept in the static seriesEnabledFlags, indexed like seriesList, and the static
 * activity supplies the unit settings, ranges and colors.
 */
package com.ixtario;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * With the default margins the plot interior runs from x 40 to 1160 and from y 20 to 770 in
 * virtual units. Touch positions are divided by scaleX and scaleY to reach the same space.
 */
public class LogView extends View {

    @SuppressLint("StaticFieldLeak")
    static LogActivity activity;
    /**
     * One entry per seriesList position, where any value above zero means the series is drawn. It
     * must hold at least seriesList.size() entries before getSeriesEnabled, onDraw or drawOverlay
     * run, because all three index it by series position.
     */
    public static int[] seriesEnabledFlags;
    private final int faceColor = Color.argb(254, 32, 32, 32);          // background color
    private final int gridColor = Color.argb(254, 96, 96, 96);          // grid color
    private final int lightTextColor = Color.argb(254, 244, 244, 244);  // X and P axes
    private final int mAxisTextColor = Color.argb(254, 244, 244, 244);  // M axis
    private final int legendBackColor = Color.argb(90, 96, 96, 96);     // legend background color
    /**
     * Viewport widths in the same units as point x values, selected by zoomIndex. Index 0 is the
     * narrowest view, and zooming in lowers the index.
     */
    private final int[] zoomSteps = {15, 30, 60, 120, 300};
    /**
     * Position in this list is the key into seriesEnabledFlags, and drawOverlay's legend slots
     * also depend on it.
     */
    private final List<DisplayItem> seriesList = new ArrayList<>();
    private float axisTextSize;
    private float gearTextSize;
    private float battTextSize;
    private float legendTextSize;
    private float legendPadding;
    /**
     * The whole virtual canvas, filled with the face color when the cache is rebuilt.
     */
    private RectF plotBounds;
    /**
     * Touch targets built in initButtonRects. Each scroll and zoom rect is larger than the
     * matching icon rect drawn inside it.
     */
    private RectF scrollLeftRect;
    private RectF scrollRightRect;
    private RectF zoomInRect;
    private RectF zoomOutRect;
    private RectF previousRect;
    private RectF nextRect;
    private RectF zoomInIconRect;
    private RectF zoomOutIconRect;
    /**
     * Bands for the on/off icons of drawSeries mode 4. Their heights scale with aspectRatio.
     */
    private RectF leftAxisRect;
    private RectF rightAxisRect;
    /**
     * Hit area for legend taps. It stays null until drawOverlay first draws a legend, so the touch
     * code tests it for null before use.
     */
    private RectF legendRect;
    private float topMargin;
    private float leftMargin;
    private float rightMargin;
    private float bottomMargin;
    private int columnCount;
    private int axisDivisionsM;
    private int axisDivisionsT;
    private int axisDivisionsV;
    private int axisDivisionsP;
    private int axisDivisionsR;
    private int axisDivisionsS;
    private int axisDivisionsB;
    private Paint gridPaint;
    private Paint linePaint;
    private Paint legendBackPaint;
    private Paint legendTextPaint;
    private Paint axisXPaint;
    private Paint axisMPaint;
    private Paint axisTPaint;
    private Paint axisAPaint;
    private Paint axisRPaint;
    private Paint axisSPaint;
    private Paint axisIPaint;
    private Paint axisDPaint;
    private Paint axisPPaint;
    private Paint axisVPaint;
    private Paint axisBPaint;
    private Paint valuePaint;
    private Paint gearPaint;
    private Paint battPaint;
    private Paint facePaint;
    private Paint bitmapPaint;
    private Paint bitmapAlphaPaint;
    /**
     * Raw pixel x of the previous touch sample. Zero means there is no sample yet, so the first
     * drag move does not scroll.
     */
    private float lastTouchX;
    private boolean draggingViewport;
    private boolean draggingCursor;
    private boolean draggingLegend;
    private boolean cursorVisible;
    private boolean canZoomOut;      // allowed to zoom out viewport
    private boolean canZoomIn;       // allowed to zoom in viewport
    private boolean canScrollLeft;   // allowed to scroll left viewport
    private boolean canScrollRight;  // allowed to scroll right viewport
    private boolean interactionLocked;
    private boolean scaleEnabled;
    private boolean hideOddLabels;
    /**
     * Set on ACTION_DOWN when a button is pressed and read on ACTION_UP, so a button fires only if
     * the finger is lifted inside the same button it went down on.
     */
    private int scrollDirection;
    private int zoomDirection;
    /**
     * Index into zoomSteps. At 4, the widest step, the cursor handle, cursor dragging and cursor
     * value labels are all disabled.
     */
    private int zoomIndex; // zoom time index
    /**
     * Rebuilt on every drawOverlay from the enabled series' metric codes. Each bit selects one
     * axis label routine, and several routines read the other bits to choose their side and
     * offset.
     */
    private int axisFlags;   // bit flags of the axes to draw
    private ScaleGestureDetector scaleDetector;
    private Bitmap zoomInIcon;
    private Bitmap zoomOutIcon;
    private Bitmap previousIcon;
    private Bitmap nextIcon;
    private Bitmap milOnIcon;
    private Bitmap milOffIcon;
    private Bitmap fiOnIcon;
    private Bitmap fiOffIcon;
    private Bitmap fanOnIcon;
    private Bitmap fanOffIcon;
    private Bitmap cursorIcon;
    /**
     * Holds only the background fill at the view's pixel size. It stays null before the first size
     * change, after a zero size, or after an OutOfMemoryError, and onDraw draws nothing while it
     * is null.
     */
    private Bitmap cacheBitmap;
    /**
     * Total time span of the loaded log. The viewport is clamped to lie within 0 to this value.
     */
    private float seriesLength = 0; // the series length
    /**
     * Pixels per virtual unit, set in rebuildCache. drawSeries declares locals with the same names
     * that mean time and value scales instead.
     */
    private float scaleX; // scale on axis X
    private float scaleY; // scale on axis Y
    private float aspectRatio; // the aspect ratio of the canvas
    private float viewportSize; // the visible viewport size
    private float viewportStart; // the visible viewport start
    /**
     * Divisor that turns a drag distance in pixels into time in scrollViewport. rebuildCache sets
     * it to the plot width in pixels, and every onDraw sets it to the full view width.
     */
    private float viewportPixelWidth; // the viewport size in pixels (scaled)
    private float plotWidth; // the plot width (for adjustments)
    /**
     * Cursor x in virtual units. Zero means unset, and onDraw then places the handle at the
     * centre, 600.
     */
    private float cursorX;// the cursor position

    /**
     * Constructor used for layout inflation. initLayer must run here so the text sizes exist
     * before the paints that read them are built.
     */
    public LogView(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (LogActivity) context;
        initLayer();
    }

    // get legend visibility settings
    public boolean[] getSeriesEnabled() {
        // Reports visibility for exactly seriesList.size() entries, so seriesEnabledFlags must be
        // at least that long.
        boolean[] result = new boolean[seriesList.size()];

        for (int i = 0; i < result.length; i++)
            result[i] = seriesEnabledFlags[i] > 0;

        return result;
    }

    public float getViewportSize() {
        return viewportSize;
    }

    public float getViewportStart() {
        return viewportStart;
    }

    public int getZoomIndex() {
        return zoomIndex;
    }

    // set visibility of legend
    public void setSeriesEnabled(boolean[] enabled) {
        // If enabled is longer than seriesEnabledFlags the copy throws
        // ArrayIndexOutOfBoundsException. A shorter array leaves the remaining flags unchanged.
        boolean hasAny = false;

        if (seriesEnabledFlags == null || seriesEnabledFlags.length <= 0)
            return;

        for (int i = 0; i < enabled.length; i++)
            seriesEnabledFlags[i] = enabled[i] ? 1 : 0;

        for (int index = 0; index < seriesEnabledFlags.length; index++) {
            if (seriesEnabledFlags[index] > 0) {
                hasAny = true;
                break;
            }
        }

        // Guarantees at least one plotted series. For example, input {false, false} leaves flags
        // {1, 0}.
        if (!hasAny)
            seriesEnabledFlags[0] = 1;

        invalidate();
    }

    public boolean isInteractionLocked() {
        return interactionLocked;
    }

    /**
     * Does not re-clamp the viewport. The new length takes effect at the next setViewport or
     * scrollViewport call.
     */
    public void setSeriesLength(float seriesLength) {
        this.seriesLength = seriesLength;
    }

    // Hides the cursor and updates the scroll and zoom buttons for a newly loaded log.
    public void resetView() {
        // Called after a log loads. The guard skips scrollViewport until a width exists, because 0
        // * size / 0 is NaN in float arithmetic and would turn viewportStart into NaN.
        cursorX = 0;
        cursorVisible = false;
        if (viewportPixelWidth > 0)
            scrollViewport(0);
    }

    /**
     * Moves the window and refreshes the four button-state flags that drawZoomButtons reads. A
     * positive distance (finger moving right) moves the window earlier in time.
     */
    private void scrollViewport(float distance) {
        float length = seriesLength;
        float size = viewportSize;

        if (size != 0) {
            // translate pixels to time
            viewportStart -= distance * size / viewportPixelWidth;

            // Clamps the start to between 0 and length minus size. When the series is shorter than
            // the window the lower clamp wins and the start stays 0.
            if (viewportStart < 0)
                viewportStart = 0;
            else if (viewportStart + size > length)
                viewportStart = length - size;
        }

        canScrollLeft = viewportStart > 0;
        canScrollRight = viewportStart + size < length;
        // Zooming in needs a window wider than the narrowest step, 15.
        canZoomIn = size > zoomSteps[0];
        // Relational operators bind tighter than the boolean &, so this means (left or right
        // possible) and zoomIndex below 4. A window that already shows the whole series cannot
        // zoom out.
        canZoomOut = (canScrollLeft | canScrollRight) & zoomIndex < zoomSteps.length - 1;
        invalidate();
    }

    /**
     * Takes a raw pixel x and converts it to virtual units. Positions outside the plot interior,
     * 40 to 1160 by default, are ignored and the cursor stays where it was.
     */
    private void moveCursor(float x) {
        x /= scaleX;

        if (x < leftMargin || x > 1200 - rightMargin)
            return;

        cursorX = x;
        invalidate();
    }

    /**
     * A step of +1 zooms in, because it lowers the index. For example, index 2 (size 60) becomes 1
     * (size 30).
     */
    private void zoomBy(int steps) {
        int oldSize = (int) getViewportSize();
        float oldStart = getViewportStart();
        zoomIndex -= steps;

        // The index is clamped to the five entries of zoomSteps, so presses at either end do
        // nothing.
        if (zoomIndex < 0)
            zoomIndex = 0;
        else if (zoomIndex > zoomSteps.length - 1)
            zoomIndex = zoomSteps.length - 1;

        int newSize = zoomSteps[zoomIndex];

        // setViewport keeps the old start and may pull it back so the window ends at seriesLength.
        // It may also reassign zoomIndex when the step exceeds the log length. scrollViewport(0)
        // then clamps a negative start and refreshes the button flags.
        if (oldSize != newSize) {
            setViewport(oldStart, newSize);
            scrollViewport(0);
        }
    }

    /**
     * Returns the points needed to draw the window, assuming x values ascend. That means one point
     * at or before viewportStart - 2, every point after it up to and including the first beyond
     * the window end, and then a stop.
     */
    private FloatPair[] visiblePoints(int seriesIndex) {
        FloatPair[] source;

        source = seriesList.get(seriesIndex).points;

        // A zero start and zero size mean no viewport has been set, so the whole source array is
        // returned as is.
        if (viewportStart == 0 && viewportSize == 0)
            return source;

        List<FloatPair> list = new ArrayList<>();

        for (FloatPair pair : source) {
            float pairX = pair.x;
            float rangeStart = viewportStart - 2f;
            float rangeEnd = viewportStart + viewportSize;

            // Example with start 30, size 30 and points every 1 unit: points from 29 onward are
            // kept, 61 is the first past 60 and ends the loop, and 28 is kept in front.
            if (pairX > rangeStart) {
                list.add(pair);

                if (pairX > rangeEnd)
                    break;
            }
            else {
                // keep only the last point before the viewport
                if (list.isEmpty())
                    list.add(pair);

                // While nothing in range has been seen, slot 0 is overwritten each time, so it
                // ends up holding the last point at or before the range start.
                list.set(0, pair);
            }
        }

        return list.toArray(new FloatPair[list.size()]);
    }

    /**
     * Determine default dimension
     */
    private int measureDimension(int measureSpecMode, int measureSpecSize) {
        // Any bounded spec takes the offered size. UNSPECIFIED gets 800 pixels for both width and
        // height.
        return (measureSpecMode == MeasureSpec.EXACTLY || measureSpecMode == MeasureSpec.AT_MOST) ? measureSpecSize : 800;
    }

    /**
     * The boolean result gates all of onDraw's drawing on the cache existing.
     */
    private boolean drawCachedBitmap(Canvas canvas) {
        if (cacheBitmap != null) {
            canvas.drawBitmap(cacheBitmap, 0, 0, bitmapPaint);
            return true;
        }

        return false;
    }

    /**
     * Draws columnCount + 1 time labels, one decimal each, along baseline 792, and then the plot
     * border.
     */
    @SuppressLint("DefaultLocale")
    private void drawGrid(Canvas canvas) {
        // grid bottom labels
        float centerWidth = 1200 - leftMargin - rightMargin;
        // For example, start 30 and size 60 give labels 30.0, 40.0, up to 90.0 at even spacing
        // across the plot width.
        float labelStep = viewportSize / columnCount;

        for (int i = 0; i < columnCount + 1; i++) {
            float labelX = leftMargin + centerWidth * i / columnCount;
            canvas.drawText(String.format("%.1f", i * labelStep + viewportStart), labelX, 792, axisXPaint);
        }

        // grid lines
        canvas.drawLines(new float[]{
                leftMargin, 800 - bottomMargin, 1200 - rightMargin, 800 - bottomMargin,
                1200 - rightMargin, 800 - bottomMargin, 1200 - rightMargin, topMargin,
                1200 - rightMargin, topMargin, leftMargin, topMargin,
                leftMargin, topMargin, leftMargin, 800 - bottomMargin}, gridPaint);
    }

    /**
     * Shows only the actions currently allowed. Touch hit-testing does not consult these flags,
     * because scrollViewport and zoomBy clamp out-of-range requests themselves.
     */
    private void drawZoomButtons(Canvas canvas) {
        // draw scroll and zoom buttons
        if (canScrollLeft & previousIcon != null)
            canvas.drawBitmap(previousIcon, null, previousRect, bitmapAlphaPaint);
        if (canScrollRight & nextIcon != null)
            canvas.drawBitmap(nextIcon, null, nextRect, bitmapAlphaPaint);
        if (canZoomOut & zoomOutIcon != null)
            canvas.drawBitmap(zoomOutIcon, null, zoomOutIconRect, bitmapAlphaPaint);
        if (canZoomIn & zoomInIcon != null)
            canvas.drawBitmap(zoomInIcon, null, zoomInIconRect, bitmapAlphaPaint);
    }

    /**
     * Each getDefault factory returns a new Paint. The text factories read the size fields, so
     * initDimensions must run before initPaintsAndBitmaps.
     */
    private Paint getDefaultFacePaint() {
        Paint paint;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(faceColor);

        return paint;
    }

    private Paint getDefaultGridPaint() {
        Paint paint;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(gridColor);
        paint.setStrokeWidth(2);

        return paint;
    }

    private Paint getDefaultLegendBackPaint() {
        Paint paint;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(legendBackColor);

        return paint;
    }

    private Paint getDefaultLegendTextPaint() {
        Paint paint;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(4f);
        paint.setTextSize(legendTextSize);
        paint.setTextAlign(Paint.Align.LEFT);

        return paint;
    }

    private Paint getDefaultLinePaint() {
        Paint paint;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f);

        return paint;
    }

    /**
     * The seriesColors index equals the metric code whose axis this paint labels. Code 31 sets
     * axis bit 0x08, which drawLeftAxisLabels draws, and LogActivity.seriesColors must hold at
     * least 51 entries when the view is built.
     */
    private Paint getDefaultTextAxisAPaint() {
        Paint paint;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        paint.setColor(LogActivity.seriesColors[31]);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(4f);
        paint.setTextSize(axisTextSize);
        paint.setTextAlign(Paint.Align.LEFT);

        return paint;
    }

    /**
     * The LEFT alignment set here, and in the other left-aligned axis factories, is replaced by
     * setTextAlign in the matching draw routine before each use.
     */
    private Paint getDefaultTextAxisBPaint() {
        Paint paint;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        paint.setColor(LogActivity.seriesColors[50]);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(4f);
        paint.setTextSize(axisTextSize);
        paint.setTextAlign(Paint.Align.LEFT);

        return paint;
    }

    private Paint getDefaultTextAxisDPaint() {
        Paint paint;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        paint.setColor(LogActivity.seriesColors[8]);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(4f);
        paint.setTextSize(axisTextSize);
        paint.setTextAlign(Paint.Align.LEFT);

        return paint;
    }

    private Paint getDefaultTextAxisIPaint() {
        Paint paint;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        paint.setColor(LogActivity.seriesColors[7]);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(4f);
        paint.setTextSize(axisTextSize);
        paint.setTextAlign(Paint.Align.LEFT);

        return paint;
    }

    private Paint getDefaultTextAxisMPaint() {
        Paint paint;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        paint.setColor(mAxisTextColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(4f);
        paint.setTextSize(axisTextSize);
        paint.setTextAlign(Paint.Align.RIGHT);

        return paint;
    }

    private Paint getDefaultTextAxisPPaint() {
        Paint paint;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        paint.setColor(lightTextColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(4f);
        paint.setTextSize(axisTextSize);
        paint.setTextAlign(Paint.Align.RIGHT);

        return paint;
    }

    private Paint getDefaultTextAxisRPaint() {
        Paint paint;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        paint.setColor(LogActivity.seriesColors[0]);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(4f);
        paint.setTextSize(axisTextSize);
        paint.setTextAlign(Paint.Align.RIGHT);

        return paint;
    }

    private Paint getDefaultTextAxisSPaint() {
        Paint paint;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        paint.setColor(LogActivity.seriesColors[4]);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(4f);
        paint.setTextSize(axisTextSize);
        paint.setTextAlign(Paint.Align.LEFT);

        return paint;
    }

    private Paint getDefaultTextAxisTPaint() {
        Paint paint;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        paint.setColor(LogActivity.seriesColors[3]);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(4f);
        paint.setTextSize(axisTextSize);
        paint.setTextAlign(Paint.Align.RIGHT);

        return paint;
    }

    private Paint getDefaultTextAxisVPaint() {
        Paint paint;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        paint.setColor(LogActivity.seriesColors[50]);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(4f);
        paint.setTextSize(axisTextSize);
        paint.setTextAlign(Paint.Align.RIGHT);

        return paint;
    }

    private Paint getDefaultTextAxisXPaint() {
        Paint paint;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        paint.setColor(lightTextColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(4f);
        paint.setTextSize(axisTextSize);
        paint.setTextAlign(Paint.Align.CENTER);

        return paint;
    }

    private Paint getDefaultTextBattPaint() {
        Paint paint;

        // setColor also sets full opacity, so setAlpha has to come after it to keep the 180 alpha.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        paint.setColor(Color.YELLOW);
        paint.setAlpha(180);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(8f);
        paint.setTextSize(battTextSize);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.DEFAULT_BOLD);

        return paint;
    }

    private Paint getDefaultTextGearPaint() {
        Paint paint;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        paint.setColor(Color.GREEN);
        paint.setAlpha(180);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(8f);
        paint.setTextSize(gearTextSize);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.DEFAULT_BOLD);

        return paint;
    }

    private Paint getDefaultTextValuePaint() {
        Paint paint;

        // No color is set here, because onDraw gives it each series' color before drawing that
        // series.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(3f);
        paint.setTextSize(axisTextSize);
        paint.setTextAlign(Paint.Align.LEFT);

        return paint;
    }

    /**
     * Maps a point to virtual coordinates. x is (point.x - viewportStart) * plotWidth /
     * viewportSize + leftMargin, and y is plotHeight + topMargin - (value - minValue + adjust) *
     * scaleY. For example, with height 750, top 20, range 0 to 100 and a value of 25, y is 770 -
     * 25 * 7.5 = 582.5. Segments are cut by linear interpolation at both window edges, and mode
     * selects how each point is shown.
     */
    private void drawSeries(Canvas canvas, FloatPair[] points, int metricIndex, int mode, float plotWidth, float plotHeight,
                            float topMargin, float bottomMargin, float leftMargin, float maxValue, float minValue, String label, short decimals) {
        float adjHeight;
        float startTime;
        float endTime;
        float adjust;
        float scaleX;
        float scaleY;
        String valueFormat;

        // calculate scale coords
        startTime = viewportStart;
        // Holds the window width, not an end timestamp. After subtracting startTime, visible x
        // values run from 0 to endTime.
        endTime = viewportSize;

        // calculate scales
        adjust = 0;
        scaleX = plotWidth / endTime;
        adjHeight = plotHeight + topMargin;
        scaleY = plotHeight / (maxValue - minValue + adjust);

        // first point (startTime of viewport)
        float previousX = points[0].x - startTime;
        // Computed before the unit and range overrides below. It is replaced at the first loop
        // pass.
        float previousY = adjHeight - (points[0].y - minValue + adjust) * scaleY;

        // draw each remaining point
        // ------------------------------------------------------
        // Note: points[0] is that one just before viewport.startTime
        // ------------------------------------------------------
        if (decimals == 3)  // F3:
            valueFormat = "%.3f";
        else if (decimals == 2)  // F2:
            valueFormat = "%.2f";
        else if (decimals == 1)  // F1:
            valueFormat = "%.1f";
        else
            // Integer:
            valueFormat = "%.0f";

        // Spark mode gets a 6-unit stroke at zoom steps 15 and 30, and everything else uses 3.
        linePaint.setStrokeWidth(zoomIndex < 2 && mode == 1 ? 6f : 3f);
        // With Fahrenheit, values map from 40 (where -15 + 55 gives 0) at the bottom to 280 at the
        // top, over a span of 240. A value of 80 gives 40 * 750 / 240 = 125, one sixth up, which
        // is where drawTAxisLabels puts its first Fahrenheit label. With Celsius the bottom is 20
        // and the top is the caller's maximum.
        if (metricIndex == 3) {
            if (activity.useFahrenheit) {
                maxValue = 280;
                minValue = -15;
                adjust = -55;
            }
            else {
                minValue = -25;
                adjust = -45;
            }
            scaleY = plotHeight / (maxValue - minValue + adjust);
        }
        else if (metricIndex == 31) {
            if (activity.useFahrenheit) {
                maxValue = 180;
                minValue = 0;
            }
            else {
                maxValue = 100;
                minValue = -20;
            }
            scaleY = plotHeight / (maxValue - minValue + adjust);
        }

        //----------------------------------------------------------------------------
        for (int index = 0; index < points.length; index++) {
            // compute point as pixels
            float realX = points[index].x - startTime;
            float realY = points[index].y;

            // convert temperatures to °F and speed to mph when selected
            if (activity.useFahrenheit & (metricIndex == 3 | metricIndex == 31))
                realY = realY * 1.8f + 32;
            else if (metricIndex == 4)
                if (activity.useMph)
                    realY *= 0.6213712f;

            // restricted min / max range, in the unit shown
            if (realY > maxValue)
                realY = maxValue;
            else if (realY < minValue)
                realY = minValue;

            float propY = adjHeight - (realY - minValue + adjust) * scaleY;
            // Larger y is lower on screen, so this keeps values that a negative adjust would push
            // below the plot bottom on the bottom line.
            if (propY > adjHeight)
                propY = adjHeight;
            // The first point's y, set above the loop before the scale and unit are fixed, is
            // replaced, so a first point inside the viewport starts the line from itself.
            if (index == 0)
                previousY = propY;

            // Points at or before the window start are not drawn. They only seed previousX and
            // previousY.
            if (realX > 0) {
                if (previousX < 0) {
                    // Interpolates the left-edge crossing. A previous point at -2 with y 500 and a
                    // current point at 2 with y 600 give an edge y of 600 - 100 * 2 / 4 = 550.
                    previousY = propY - (propY - previousY) * realX / (realX - previousX);
                    previousX = 0;
                }
                // A segment that starts at or past the right edge is skipped, so nothing beyond
                // the window is drawn.
                if (previousX < endTime) {
                    // normalize final realX for complete line
                    //----------------------------------------
                    if (realX >= endTime) {
                        // Cuts the segment at the right edge using the same interpolation, so
                        // propY and realX become the edge point.
                        propY -= (propY - previousY) * (realX - endTime) / (realX - previousX);
                        realX = endTime;
                    }

                    switch (mode) {
                        case 0: // normal plotting, display connecting line

                            canvas.drawLine(
                                    previousX * scaleX + leftMargin,
                                    previousY,
                                    realX * scaleX + leftMargin,
                                    propY,
                                    linePaint);

                            break;
                        case 1: // spark plotting, vertical line on X

                            // Draws a 6-unit vertical tick from propY downward. A point lying
                            // exactly on the right edge gets no tick.
                            if (realX < endTime) {
                                float sparkX = realX * scaleX + leftMargin;
                                float sparkTop = propY + 6f;

                                canvas.drawLine(
                                        sparkX,
                                        sparkTop,
                                        sparkX,
                                        propY,
                                        linePaint);
                            }

                            break;

                        case 2: // gear number as text, no line

                            // Labels closer than 1 percent of the window to its right edge are
                            // skipped. The value is truncated to an int, so 3.9 shows as 3.
                            if (realX < 0.99f * endTime) {

                                String txt = Integer.toString((int) realY);

                                // Offsets the text 10.5 units right (0.7 * 30 / 2) and 85 units
                                // down (60 + 30 - 5) from the point.
                                canvas.drawText(txt,
                                        realX * scaleX + leftMargin + 0.7f * legendPadding / 2,
                                        propY + bottomMargin * 2 + legendPadding - 5f,
                                        gearPaint);
                            }

                            break;
                        case 3: // draw battery voltage

                            if (realX < 0.99f * endTime) {
                                // Uses the series' decimal format with the label appended
                                // directly. The cursor label puts a space between them.
                                String txt = String.format(valueFormat, realY) + label;
                                canvas.drawText(txt,
                                        realX * scaleX + leftMargin + 0.7f * legendPadding / 2,
                                        propY + bottomMargin * 2 + legendPadding - 5f,
                                        battPaint);
                            }

                            break;

                        case 4: { // draw pictures instead of values
                            Bitmap icon;
                            Bitmap offIcon;
                            float iconX;
                            int iconsLoaded = 1;

                            if (realX >= 0.99f * endTime)
                                break;

                            // A series with maximum 1 draws from the fi and mil set and needs all
                            // four icons loaded. A value of 1 shows milOn when minValue is nonzero
                            // and fiOn when it is zero. Any other value shows fiOff when minValue
                            // is zero and milOff otherwise.
                            if (maxValue == 1) {
                                icon = fiOnIcon;
                                offIcon = fiOffIcon;
                                iconsLoaded &= (icon != null ? 1 : 0);
                                iconsLoaded &= (offIcon != null ? 1 : 0);
                                iconsLoaded &= (milOnIcon != null ? 1 : 0);
                                iconsLoaded &= (milOffIcon != null ? 1 : 0);

                                if (iconsLoaded != 0) {
                                    if (realY == 1)
                                        icon = (minValue != 0) ? milOnIcon : icon;
                                    else
                                        icon = (minValue == 0) ? offIcon : milOffIcon;

                                    // The icon rects already start at leftMargin, so only the
                                    // scaled time offset is added.
                                    iconX = realX * scaleX;

                                    canvas.drawBitmap(icon,
                                            null,
                                            new RectF(
                                                    rightAxisRect.left + iconX,
                                                    rightAxisRect.top,
                                                    rightAxisRect.right + iconX,
                                                    rightAxisRect.bottom),
                                            bitmapAlphaPaint);
                                }
                            }
                            else {
                                // Every other maximum uses the fan pair in the lower band. A value
                                // of 1 shows the on icon, and anything else shows the off icon.
                                icon = fanOnIcon;
                                offIcon = fanOffIcon;
                                iconsLoaded &= (icon != null ? 1 : 0);
                                iconsLoaded &= (offIcon != null ? 1 : 0);

                                if (iconsLoaded != 0) {
                                    if (realY != 1)
                                        icon = offIcon;

                                    iconX = realX * scaleX;
                                    canvas.drawBitmap(icon,
                                            null,
                                            new RectF(
                                                    leftAxisRect.left + iconX,
                                                    leftAxisRect.top,
                                                    leftAxisRect.right + iconX,
                                                    leftAxisRect.bottom),
                                            bitmapAlphaPaint);
                                }
                            }

                            break;
                        }

                        // default: other modes, no plotting
                    }
                    // cursor value label if applicable
                    // ------------------------------------------------
                    if (cursorVisible && zoomIndex < 4 && (mode & 2) != 2) {
                        float cursorPointX = realX * scaleX + leftMargin;

                        if (Math.abs(cursorPointX - cursorX) < 1f)
                            canvas.drawText(String.format(valueFormat, realY) + " " + label, cursorPointX + 6f, propY - 6f, valuePaint);
                    }
                }
            }

            // save PREVIOUS coords
            // ------------------------------------------------
            previousX = realX;
            previousY = propY;
        }
    }

    // Draw "A" axis labels
    private void drawLeftAxisLabels(Canvas canvas) {
        // Labels metric 31's axis. When the T axis (bit 0x04) is absent it sits outside the plot,
        // right-aligned at leftMargin - 8. Otherwise it moves inside, left-aligned at +8, clear of
        // the T labels. Celsius gives 0, 20, 40, 60, 80.
        float xpos;
        float gridHeight;
        Paint.Align align;
        boolean isLeft;

        // General features
        isLeft = (axisFlags & 4) == 0;
        xpos = leftMargin + (isLeft ? -8 : +8);
        gridHeight = 800 - topMargin - bottomMargin;
        align = isLeft ? Paint.Align.RIGHT : Paint.Align.LEFT;
        // scale depends on the selected temperature unit
        float step = activity.useFahrenheit ? 30 : 20;
        float offset = activity.useFahrenheit ? 0 : -20;
        axisAPaint.setTextAlign(align);
        for (int division = 1; division < axisDivisionsT; division++) {
            // A baseline for division i of n sits at gridHeight * (1 - i / n) + bottomMargin. That is
            // 10 units below the grid height for the same fraction, since bottomMargin exceeds
            // topMargin by 10.
            float ypos = gridHeight - gridHeight * division / axisDivisionsT + bottomMargin;
            canvas.drawText(Integer.toString((int) (division * step + offset)), xpos, ypos, axisAPaint);
        }
    }

    // Draw "B" axis labels
    private void drawGearAxisLabels(Canvas canvas) {
        // Goes outside on the left only when none of the M, T or A axes (bits 0x02, 0x04, 0x08)
        // are shown. Inside, it shifts to +32 when T and A are both present or when bits 0x02 and
        // 0x200 are both set. Only even divisions are labelled, so with seven divisions the labels
        // are 10, 12 and 14.
        float xpos;
        float gridHeight;
        Paint.Align align;
        boolean isLeft;
        boolean istAT;
        boolean isAT;

        // General features
        isLeft  = ((axisFlags & 0xE) == 0x00);
        isAT    = ((axisFlags & 0xC) == 0xC);
        istAT   = ((axisFlags & 0x202) == 0x202);
        xpos    = leftMargin + (isLeft ? -8 : (isAT | istAT) ? 32 : 8);
        gridHeight   = 800 - topMargin - bottomMargin;
        align   = isLeft ? Paint.Align.RIGHT : Paint.Align.LEFT;
        axisBPaint.setTextAlign(align);
        for (int i = 1; i < axisDivisionsB; i++) {
            // only even values
            if ((i & 1) == 0) {
                float ypos = gridHeight - gridHeight * i / axisDivisionsB + bottomMargin;
                canvas.drawText(Integer.toString((int) (i * 1f + 8)), xpos, ypos, axisBPaint);
            }
        }
    }

    // Draw "D" axis labels
    private void drawDownAxisLabels(Canvas canvas) {
        // Sits inside when the M axis (bit 0x02) is present. Labels run 2, 4, up to 10 for five
        // divisions, and dividing by 1.01 keeps the top label about 7 units below the top edge.
        float xpos;
        float gridHeight;
        Paint.Align align;
        boolean isLeft;

        // General features
        isLeft = (axisFlags & 2) == 0;
        xpos = leftMargin + (isLeft ? -8 : +8);
        gridHeight = 800 - topMargin - bottomMargin;
        align = isLeft ? Paint.Align.RIGHT : Paint.Align.LEFT;
        axisDPaint.setTextAlign(align);
        for (int i = 1; i <= axisDivisionsV; i++) {
            float ypos = gridHeight - gridHeight * i / axisDivisionsV / 1.01f + bottomMargin;
            canvas.drawText(Integer.toString(2 * i), xpos, ypos, axisDPaint);
        }
    }

    // Draw ignition angle right axis labels
    private void drawIgnitionAxisLabels(Canvas canvas) {
        // Always outside on the right. With five divisions it labels 0, 20, 40, 60, and when
        // hideOddLabels is set only 20 and 60 remain. drawSAxisLabels keeps the odd rows instead,
        // so the two axes share the x position without overlapping.
        float xpos = 1200 - rightMargin + 8f;
        float gridHeight = 800 - topMargin - bottomMargin;

        for (int i = 1; i < axisDivisionsV; i++) {
            if ((i & 1) != 1 || !hideOddLabels) {
                float ypos = gridHeight - gridHeight * i / axisDivisionsV + bottomMargin;
                canvas.drawText(Integer.toString((int) (i * 20f - 20)), xpos, ypos, axisIPaint);
            }
        }
    }

    // Draw left M labels
    private void drawMAxisLabels(Canvas canvas) {
        // Fixed labels 20 to 100 in steps of 20. The 1.02 divisor pulls the top label slightly
        // below the border.
        float xpos = leftMargin - 8;
        float gridHeight = 800 - topMargin - bottomMargin;
        for (int i = 1; i <= axisDivisionsM; i++) {
            float ypos = gridHeight - gridHeight * i / axisDivisionsM / 1.02f + bottomMargin;
            canvas.drawText(Integer.toString(i * 20), xpos, ypos, axisMPaint);
        }
    }

    // Draw P axis labels
    private void drawPAxisLabels(Canvas canvas) {
        float xpos;
        float gridHeight;
        Paint.Align align;
        boolean isLeft;
        boolean isAT;

        // General features
        isLeft  = ((axisFlags & 0x111) == 0);
        isAT    = ((axisFlags & 0x110) > 0) && ((axisFlags & 1) == 1);
        xpos    = 1200 - rightMargin + (isLeft ? 8 : isAT ? -32 : -8);
        gridHeight   = 800 - topMargin - bottomMargin;
        align   = (isLeft ? Paint.Align.LEFT : Paint.Align.RIGHT);
        axisPPaint.setTextAlign(align);
        for (int i = 1; i < axisDivisionsP; i++) {
            float ypos = gridHeight - gridHeight * i / axisDivisionsP + bottomMargin;
            canvas.drawText(Integer.toString((int) (i * 50f - 100)), xpos, ypos, axisPPaint);
        }
    }

    private void drawRAxisLabels(Canvas canvas) {
        float xpos;
        float gridHeight;
        Paint.Align align;
        boolean isRight;

        // General features
        isRight = (axisFlags & 0x110) > 0;
        xpos = 1200 - rightMargin + (isRight ? -8 : 8);
        gridHeight = 800 - topMargin - bottomMargin;
        align = isRight ? Paint.Align.RIGHT : Paint.Align.LEFT;
        // RPM:
        axisRPaint.setTextAlign(align);
        for (int i = 1; i <= axisDivisionsR; i++) {
            float ypos = gridHeight - gridHeight * i / axisDivisionsR + bottomMargin;
            canvas.drawText(Integer.toString((int) (i * 2f)), xpos, ypos + 5f, axisRPaint);
        }
    }

    /**
     * Labels in steps of 40 with useMph and 50 otherwise. When hideOddLabels is set only odd
     * divisions are drawn, for example 50, 150 and 250 out of five.
     */
    private void drawSAxisLabels(Canvas canvas) {
        float xpos = 1200 - rightMargin + 8f;
        float gridHeight = 800 - topMargin - bottomMargin;
        float speedStep = activity.useMph ? 40 : 50;
        for (int i = 1; i <= axisDivisionsS; i++) {
            if ((i & 1) != 0 || !hideOddLabels) {
                float ypos = gridHeight - gridHeight * i / axisDivisionsS + bottomMargin;
                canvas.drawText(Integer.toString((int) (i * speedStep)), xpos, ypos, axisSPaint);
            }
        }
    }

    /**
     * Celsius gives 40 to 120 and Fahrenheit 80 to 240 across divisions 1 to 5 of six. These match
     * drawSeries' metric 3 scaling, so each label sits at its value.
     */
    private void drawTAxisLabels(Canvas canvas) {
        float xpos = leftMargin - 8;
        float gridHeight = 800 - topMargin - bottomMargin;
        float scale = activity.useFahrenheit ? 40 : 20;
        float offset = activity.useFahrenheit ? 40 : 20;
        // Temp:
        for (int division = 1; division < axisDivisionsT; division++) {
            float ypos = gridHeight - gridHeight * division / axisDivisionsT + bottomMargin;
            canvas.drawText(Integer.toString((int) (division * scale + offset)), xpos, ypos, axisTPaint);
        }
    }

    /**
     * Uses the same side rules as drawPAxisLabels, with plain division numbers 1 to 4.
     */
    private void drawVAxisLabels(Canvas canvas) {
        float xpos;
        float gridHeight;
        Paint.Align align;
        boolean isLeft;
        boolean isAT;

        // General features
        isLeft = ((axisFlags & 0x111) == 0);
        isAT   = ((axisFlags & 0x110) > 0) && ((axisFlags & 1) == 1);
        xpos   = 1200 - rightMargin + (isLeft ? 8 : isAT ? -32 : -8);
        gridHeight  = 800 - topMargin - bottomMargin;
        align  = isLeft ? Paint.Align.LEFT : Paint.Align.RIGHT;
        axisVPaint.setTextAlign(align);
        for (int i = 1; i < axisDivisionsV; i++) {
            float ypos = gridHeight - gridHeight * i / axisDivisionsV + bottomMargin;
            canvas.drawText(Integer.toString((int) (i * 1f)), xpos, ypos, axisVPaint);
        }
    }

    /**
     * Uses a software layer. initDimensions must precede initPaintsAndBitmaps because the text
     * paints read the sizes it sets.
     */
    private void initLayer() {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        initDimensions();
        initPaintsAndBitmaps();
    }

    /**
     * With these margins the plot interior is 1120 by 750 virtual units.
     */
    private void initDimensions() {
        axisTextSize = 18f;
        gearTextSize = 30f;
        battTextSize = 25f;
        legendTextSize = 16f;
        legendPadding = 30f;
        plotBounds = new RectF(0, 0, 1200, 800);
        topMargin = 20f; // top margin
        leftMargin = 40f; // left Margin
        rightMargin = 40f; // right Margin
        bottomMargin = 30f; // bottom Margin
        columnCount = 6; // 6 columns
        axisDivisionsM = 5; // value for M axis
        axisDivisionsT = 6; // value for T axis
        axisDivisionsR = 5; // value for RPM axis
        axisDivisionsS = 5; // value for SPEED axis
        axisDivisionsV = 5; // value for V axis
        axisDivisionsP = 4; // value for P axis
        axisDivisionsB = 7; // value for B axis
    }

    private void initPaintsAndBitmaps() {
        gridPaint = getDefaultGridPaint();
        linePaint = getDefaultLinePaint();
        legendBackPaint = getDefaultLegendBackPaint();
        legendTextPaint = getDefaultLegendTextPaint();
        axisXPaint = getDefaultTextAxisXPaint();
        axisMPaint = getDefaultTextAxisMPaint();
        axisTPaint = getDefaultTextAxisTPaint();
        axisAPaint = getDefaultTextAxisAPaint();
        axisRPaint = getDefaultTextAxisRPaint();
        axisSPaint = getDefaultTextAxisSPaint();
        axisIPaint = getDefaultTextAxisIPaint();
        axisDPaint = getDefaultTextAxisDPaint();
        axisPPaint = getDefaultTextAxisPPaint();
        axisVPaint = getDefaultTextAxisVPaint();
        axisBPaint = getDefaultTextAxisBPaint();
        valuePaint = getDefaultTextValuePaint();
        gearPaint = getDefaultTextGearPaint();
        battPaint = getDefaultTextBattPaint();

        // Used only to blit the cache bitmap.
        bitmapPaint = new Paint();
        bitmapPaint.setFilterBitmap(true);

        // Semi-transparent paint shared by all icons.
        bitmapAlphaPaint = new Paint();
        bitmapAlphaPaint.setAlpha(180);

        facePaint = getDefaultFacePaint();

        // load bitmaps
        previousIcon = BitmapFactory.decodeResource(getResources(), R.drawable.previous);
        nextIcon = BitmapFactory.decodeResource(getResources(), R.drawable.next);
        zoomOutIcon = BitmapFactory.decodeResource(getResources(), R.drawable.zoom_out);
        zoomInIcon = BitmapFactory.decodeResource(getResources(), R.drawable.zoom_in);
        milOnIcon = BitmapFactory.decodeResource(getResources(), R.drawable.mil_on);
        milOffIcon = BitmapFactory.decodeResource(getResources(), R.drawable.mil_off);
        fiOnIcon = BitmapFactory.decodeResource(getResources(), R.drawable.fi_on);
        fiOffIcon = BitmapFactory.decodeResource(getResources(), R.drawable.fi_off);
        fanOnIcon = BitmapFactory.decodeResource(getResources(), R.drawable.fan_on);
        fanOffIcon = BitmapFactory.decodeResource(getResources(), R.drawable.fan_off);
        cursorIcon = BitmapFactory.decodeResource(getResources(), R.drawable.cursor);
    }

    /**
     * Needs aspectRatio, so it must run after rebuildCache sets it. Widths are divided by the
     * aspect ratio: at 1.5, previousRect is 66.7 units wide and 50 high. The rects fill the bottom
     * band from y 710 to 776, and at 1.5 rightAxisRect spans y 240 to 277.5.
     */
    private void initButtonRects() {
        scrollLeftRect = new RectF(0, 710, 0 + 140f / aspectRatio, 776);
        previousRect = new RectF(10, 718, 10 + 100f / aspectRatio, 768);
        scrollRightRect = new RectF(1200 - 140f / aspectRatio, 710, 1200, 776);
        nextRect = new RectF(1190 - 100f / aspectRatio, 718, 1190, 768);
        zoomOutRect = new RectF(70, 710, 70 + 120f / aspectRatio, 776);
        zoomOutIconRect = new RectF(80, 718, 80 + 80f / aspectRatio, 768);
        zoomInRect = new RectF(1135 - 120f / aspectRatio, 710, 1135, 776);
        zoomInIconRect = new RectF(1125 - 80f / aspectRatio, 718, 1125, 768);
        leftAxisRect = new RectF(leftMargin, 560, leftMargin + 40, 800 - (240 - 25f * aspectRatio));
        rightAxisRect = new RectF(leftMargin, 240 + 0, leftMargin + 40, 240 + 25f * aspectRatio + 0);
    }

    /**
     * A size of zero is accepted. A size beyond seriesLength shrinks to the length and may pick a
     * new zoomIndex: length 45 finds step 60 at index 2, while length 10 finds index 0 and leaves
     * zoomIndex unchanged. The start is pulled back so the window ends at seriesLength, but a
     * negative start is left for scrollViewport to clamp. Button flags are not refreshed here.
     */
    public void setViewport(float start, float size) {
        float maxLen = seriesLength;

        if (size < 0) {
            throw new IllegalArgumentException("Viewport size must be greater than 0!");
        }
        else if (size > maxLen) {
            int i;

            for (i = 0; i < zoomSteps.length; i++) {
                if (zoomSteps[i] >= maxLen) {
                    break;
                }
            }

            if (i < zoomSteps.length && i > 0)
                zoomIndex = i;
            size = maxLen;
        }

        // check range
        // ------------------------------
        if (start + size > maxLen)
            start = maxLen - size;

        // save values
        // ------------------------------
        this.viewportStart = start;
        this.viewportSize = size;
    }

    /**
     * Neither refreshes the button flags nor invalidates.
     */
    public void setZoomAndViewport(int zoom, float start) {
        this.zoomIndex = zoom;
        // zoom must be 0..4. setViewport may still replace zoomIndex when the series is shorter
        // than that step.
        setViewport(start, zoomSteps[zoom]);
    }

    /**
     * Leaves seriesEnabledFlags untouched, so the caller must keep its length and order in step
     * with this list.
     */
    public void addSeries(DisplayItem toAdd) {
        seriesList.add(toAdd);
    }

    public void clearSeries() {
        seriesList.clear();
    }

    /**
     * Rebuilds axisFlags from enabled series, draws each selected axis, and then draws the legend
     * in the top-right area. Gear text and icon series (modes 2 and 4) set axis bits but get no
     * legend row.
     */
    protected void drawOverlay(Canvas canvas) {
        Paint swatchPaint;
        int legendRows;
        int[] legendIndices;
        float xpos;
        float ypos;
        boolean rightAxesCrowded;
        VerticalPosition legendPosition;

        if (seriesList.size() == 0)
            return;

        // One slot per series position 0 to 11, so any enabled series must sit below position 12.
        legendIndices = new int[] {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        swatchPaint = new Paint();
        legendPosition = VerticalPosition.TOP;
        axisFlags = 0;
        legendRows = 0;
        // Find visible series and check for visible axis
        for (int i = 0; i < seriesList.size(); i++) {
            // if series is visible, render it
            if (seriesEnabledFlags[i] > 0) {
                // check for mode propertys
                short mode = seriesList.get(i).kind;
                int metric = seriesList.get(i).index;

                switch (metric) {
                    case 0:
                        axisFlags = (axisFlags | 0x01);
                        break;
                    case 1:
                    case 2:
                    case 6:
                    case 11:
                    case 12:
                    case 14:
                    case 20:
                    case 22:
                    case 24:
                    case 26:
                        axisFlags = (axisFlags | 0x02);
                        break;
                    case 3:
                        axisFlags = (axisFlags | 0x04);
                        break;
                    case 31:
                        axisFlags = (axisFlags | 0x08);
                        break;
                    case 4:
                        axisFlags = (axisFlags | 0x10);
                        break;
                    case 40:
                    case 41:
                    case 42:
                        axisFlags = (axisFlags | 0x20);
                        break;
                    case 50:
                        axisFlags = (axisFlags | 0x40);
                        break;
                    case 60:
                    case 61:
                    case 62:
                        axisFlags = (axisFlags | 0x80);
                        break;
                    case 7:
                    case 71:
                    case 72:
                    case 73:
                    case 74:
                        axisFlags = (axisFlags | 0x100);
                        break;
                    case 8:
                    case 9:
                    case 81:
                    case 82:
                    case 83:
                    case 84:
                    case 91:
                    case 92:
                    case 93:
                    case 94:
                        axisFlags = (axisFlags | 0x200);
                        break;
                }
                if (mode != 2 && mode != 4) {
                    legendIndices[i] = i;
                    legendRows++;
                }
            }
        }

        // both right-hand S and I axes are drawn: thin out their labels for these speed ranges
        hideOddLabels = (axisFlags & 0x110) == 0x110
                && ((activity.useMph && activity.seriesRanges[4] == 200) | activity.seriesRanges[4] == 250);
        // True when R is shown together with S or I, and also P or V. The legend then moves 18
        // units further left.
        rightAxesCrowded = (axisFlags & 1) == 1 && (axisFlags & 0x110) > 0 && (axisFlags & 0xA0) > 0;

        // -- now really draw the axis labels ----------------------------------------

        if ((axisFlags & 1) == 1)
            drawRAxisLabels(canvas);
        if ((axisFlags & 2) == 2)
            drawMAxisLabels(canvas);
        if ((axisFlags & 4) == 4)
            drawTAxisLabels(canvas);
        if ((axisFlags & 8) == 8)
            drawLeftAxisLabels(canvas);
        if ((axisFlags & 16) == 16)
            drawSAxisLabels(canvas);
        if ((axisFlags & 32) == 32)
            drawPAxisLabels(canvas);
        if ((axisFlags & 64) == 64)
            drawGearAxisLabels(canvas);
        if ((axisFlags & 128) == 128)
            drawVAxisLabels(canvas);
        if ((axisFlags & 256) == 256)
            drawIgnitionAxisLabels(canvas);
        if ((axisFlags & 512) == 512)
            drawDownAxisLabels(canvas);

        // --- don't draw legend if nothing-to-draw or dragging ---------
        if (legendRows == 0 | draggingViewport)
            return;

        // legend size depends on the row count
        float legendHeight;
        float rowOffset;

        legendHeight = legendRows * 20 + 7;
        // Example: 1076 - 40 - 38 = 998, or 980 with rightAxesCrowded. Three rows give a height of 3 * 20 +
        // 7 = 67.
        xpos = 1076 - rightMargin - (rightAxesCrowded ? 56 : 38);
        switch (legendPosition) {
            case TOP:
                ypos = topMargin + 12;
                break;
            case MIDDLE:
                ypos = 400 - legendHeight / 2;
                break;
            default:
                ypos = 800 - bottomMargin - legendHeight - 8;
                break;
        }
        // The hit area extends 20 units above the drawn box and 20 past its right side. With three
        // rows at the top it is 998 to 1142 by 12 to 119, around a box of 998 to 1122 by 32 to 99.
        legendRect = new RectF(xpos, ypos - topMargin, topMargin + (xpos + 124), Math.max(40, ypos + legendHeight) + topMargin);
        canvas.drawRoundRect(new RectF(xpos, ypos, xpos + 124, ypos + legendHeight),
                8, 8, legendBackPaint);

        // color sign and title of each legend entry
        rowOffset = 0;

        // Rows follow series order, 20 units apart, each with a 15 by 6 swatch and a title
        // baseline 17 units below the row top.
        for (int i = 0; i < 12; i++) {
            if (legendIndices[i] != -1) {
                int series = legendIndices[i];
                swatchPaint.setColor(seriesList.get(series).color);

                canvas.drawRect(new RectF(xpos + 5f, 10f + ypos + rowOffset, xpos + 15f + 5f, rowOffset + 20f + ypos - 4f), swatchPaint);

                String title = seriesList.get(series).title;

                if (title != null)
                    canvas.drawText(title, xpos + 15f + 12f, ypos + 2f + 15f + rowOffset, legendTextPaint);
                rowOffset += 20;
            }
        }
    }

    /**
     * Recreates the background at the current pixel size and recomputes every size-dependent
     * value. aspectRatio must be set before initButtonRects, and the rects must exist before touch
     * handling, which reads them without null checks. If OutOfMemoryError occurs the activity is
     * asked to show a message and the cache stays null, so nothing is drawn.
     */
    public void rebuildCache() {
        Canvas bitmapCanvas;

        // recycle old bitmap
        if (cacheBitmap != null) {
            cacheBitmap.recycle();
            cacheBitmap = null;
        }
        try {
            // get width and height
            // ---------------------------------------------------------
            float width = getWidth();
            float height = getHeight();

            // At zero size no cache is made, so onDraw draws nothing.
            if (width == 0 || height == 0)
                return;

            cacheBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);

            // create new canvas!
            bitmapCanvas = new Canvas(cacheBitmap);

            // ---------------------------------------------------------
            scaleX = width / 1200;
            // A 600 by 400 view gives scale factors of 0.5, so the plot width of 1120 becomes 560
            // pixels.
            scaleY = height / 800;
            plotWidth = 1200 - leftMargin - rightMargin;
            viewportPixelWidth = plotWidth * scaleX;

            bitmapCanvas.scale(
                    scaleX,
                    scaleY);
            bitmapCanvas.drawRect(plotBounds, facePaint);

            // calculate aspect ratio
            aspectRatio = width / height;

            // re-Calculate button rects depending on aspect ratio (new scaling)
            initButtonRects();

            // re-Adjust viewPort constraints
            scrollViewport(0);
        }
        catch (OutOfMemoryError e) {
            activity.showMessage(0, 7);
        }
    }

    // draws grid, series, cursor, buttons and legend over the cached background
    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        // Everything except the background is drawn directly on each frame, after scaling the
        // canvas into virtual units.
        float handleX;
        float portWidth;
        float portHeight;

        if (drawCachedBitmap(canvas)) {
            float width = getWidth();
            float height = getHeight();
            portWidth = 1200 - leftMargin - rightMargin;
            portHeight = 800 - topMargin - bottomMargin;
            handleX = cursorX == 0 ? 600 : cursorX;  // cursor position, centered by default

            // Replaces the plot-width value from rebuildCache. Later drags and scroll-button steps
            // use the full view width.
            viewportPixelWidth = width;

            // draw grid
            // ---------------------------------------------------------
            canvas.scale(width / 1200, height / 800);
            drawGrid(canvas);

            // draw series
            // ---------------------------------------------------------
            for (int index = 0; index < seriesList.size(); index++) {
                // set default series paint
                linePaint.setColor(seriesList.get(index).color);
                valuePaint.setColor(seriesList.get(index).color);

                int metric = seriesList.get(index).index;
                short mode = seriesList.get(index).kind;
                int maxValue = seriesList.get(index).left;
                int minValue = seriesList.get(index).top;

                String label = seriesList.get(index).subtitle;
                short decimals = seriesList.get(index).level;

                // plot series only when enabled
                if (seriesEnabledFlags[index] > 0)
                    drawSeries(canvas, visiblePoints(index), metric, mode, portWidth, portHeight, topMargin, bottomMargin, leftMargin, maxValue, minValue, label, decimals);
            }
            // cursor handle
            if (zoomIndex < 4) {
                // The handle is 50 / aspectRatio units wide and spans y 755 to 785 in the bottom
                // margin. It is hidden at the widest zoom, the same step at which cursor dragging
                // is refused.
                float cursorWidth = 25;
                RectF cursorRect = new RectF(handleX - cursorWidth / aspectRatio, 800 - 1.5f * bottomMargin,
                        handleX + cursorWidth / aspectRatio, 800 - bottomMargin / 2);

                if (cursorIcon != null)
                    canvas.drawBitmap(cursorIcon, null, cursorRect, bitmapAlphaPaint);
            }
            // cursor line
            if (cursorVisible)
                canvas.drawLine(cursorX, 800 - bottomMargin, cursorX, topMargin + 0, gridPaint);

            // draw zoom buttons
            if (!draggingViewport)
                drawZoomButtons(canvas);
            // draw overlay elements
            drawOverlay(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode, heightMode, widthSize, heightSize;
        int desiredWidth, desiredHeight;

        widthMode = MeasureSpec.getMode(widthMeasureSpec);
        heightMode = MeasureSpec.getMode(heightMeasureSpec);
        widthSize = MeasureSpec.getSize(widthMeasureSpec);
        heightSize = MeasureSpec.getSize(heightMeasureSpec);
        desiredWidth = measureDimension(widthMode, widthSize);
        desiredHeight = measureDimension(heightMode, heightSize);

        setMeasuredDimension(desiredWidth, desiredHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // All size-dependent state comes from rebuildCache, so any size change rebuilds it
        // completely.
        rebuildCache();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean used = false;

        // isInteractive is always true here, so only the interaction lock passes events to the
        // base class.
        if (!isInteractive() || isInteractionLocked())
            return super.onTouchEvent(event);

        if (scaleEnabled && scaleDetector != null) {
            scaleDetector.onTouchEvent(event);
            used = scaleDetector.isInProgress();
        }

        if (!used) {
            switch (event.getAction()) {
                // Hit tests in priority order: scroll right, scroll left, zoom out, zoom in,
                // legend, the area above y 720 for dragging the viewport, and finally the cursor
                // band when zoomIndex is below 4. A scroll press is not accepted while a zoom
                // direction is pending, and the reverse.
                case MotionEvent.ACTION_DOWN:
                    lastTouchX = event.getX();
                    float x = event.getX() / scaleX;
                    float y = event.getY() / scaleY;

                    if (scrollRightRect.contains(x, y) && (zoomDirection == 0)) {
                        scrollDirection = 1;
                    }
                    else if (scrollLeftRect.contains(x, y) && (zoomDirection == 0)) {
                        scrollDirection = -1;
                    }
                    else if (zoomOutRect.contains(x, y) && (scrollDirection == 0)) {
                        zoomDirection = -1;
                    }
                    else if (zoomInRect.contains(x, y) && (scrollDirection == 0)) {
                        zoomDirection = +1;
                    }
                    else if (legendRect != null && legendRect.contains(x, y)) {
                        draggingLegend = true;
                    }
                    else if (y < 720) {
                        draggingViewport = true;
                    }
                    else if (zoomIndex < 4) {
                        draggingCursor = true;
                    }

                    used = true;

                    break;
                case MotionEvent.ACTION_MOVE:
                    x = event.getX() / scaleX;
                    y = event.getY() / scaleY;

                    if (draggingViewport) {
                        if (lastTouchX != 0)
                            scrollViewport(event.getX() - lastTouchX);

                        lastTouchX = event.getX();
                        used = true;
                    }
                    else if (draggingCursor) {
                        cursorVisible = true;
                        moveCursor(event.getX());
                    }
                    else if (draggingLegend) {
                        // Moving off the legend cancels the tap, so lifting the finger there will
                        // not call onLegendClicked.
                        if (!legendRect.contains(x, y))
                            draggingLegend = false;
                    }

                    break;
                case MotionEvent.ACTION_UP:
                    performClick();
                    x = event.getX() / scaleX;
                    y = event.getY() / scaleY;

                    if ((scrollRightRect.contains(x, y) && (scrollDirection == 1))
                            || (scrollLeftRect.contains(x, y) && (scrollDirection == -1))) {
                        // Scrolls by the whole pixel width. A direction of 1 gives a negative
                        // distance and moves the start forward one full window, for example from 0
                        // to 60 at size 60, clamped to the log's end.
                        scrollViewport(-viewportPixelWidth * scrollDirection);
                    }
                    else if ((zoomOutRect.contains(x, y) && (zoomDirection == -1))
                            || (zoomInRect.contains(x, y) && (zoomDirection == +1))) {
                        zoomBy(zoomDirection);
                    }
                    else if (draggingLegend && legendRect.contains(x, y)) {
                        activity.onLegendClicked();
                    }

                    // Every gesture state resets on lift, including cursor visibility.
                    lastTouchX = 0;
                    scrollDirection = 0;
                    zoomDirection = 0;
                    draggingLegend = false;
                    draggingCursor = false;
                    draggingViewport = false;
                    cursorVisible = false;
                    used = true;

                    break;
            }

            if (used)
                invalidate();
        }
        else {
            // While a scale gesture is in progress any viewport drag is cancelled, so the next
            // move cannot apply a stale delta.
            draggingViewport = false;
            lastTouchX = 0;
        }

        return used;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return false;
    }

    public void setRpmMax(int rpmMax) {
        // Integer division: 10 gives five divisions labelled 2 to 10, and 9 gives four labelled 2
        // to 8.
        axisDivisionsR = rpmMax / 2;
    }

    public void setSpeedMax(int speedMax) {
        // Reads the unit at call time, so it should be called again after the unit changes. For
        // example, 250 km/h or 200 mph both give five divisions, the ranges that turn on
        // hideOddLabels.
        axisDivisionsS = speedMax / (activity.useMph ? 40 : 50);
    }

    public boolean isInteractive() {
        return true;
    }
}

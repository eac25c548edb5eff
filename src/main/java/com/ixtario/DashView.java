package com.ixtario;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

public class DashView extends View
{
	/**
	 * Set only by the two-argument constructor, by casting the context; renderFace reports
	 * out-of-memory failures through it. Being static, it holds the activity of the last view
	 * built through that constructor.
	 */
	@SuppressLint("StaticFieldLeak")
	static MainActivity mainActivity;

	/**
	 * Loaded from the meter_info string array in loadResources; setupNeedles indexes it directly
	 * by the digit from formatCodes to name bars 1 to 3.
	 */
	private static String[] meterInfoNames;
	/**
	 * Two headings, pressure at index 0 and temperature at index 1; in the side view drawLabels
	 * picks one per pair of bars with index i / 2.
	 */
	private static String[] pressureTempLabels;
	/**
	 * Heading drawn at the right of the side view; rearLabel goes at the left.
	 */
	private static String frontLabel;
	private static String rearLabel;

	/**
	 * Parallel tables indexed by channel, which setupNeedles computes as the scale-code digit plus
	 * one, so index 0 belongs to the speed needle. For example digit '2' gives channel 3: start
	 * 40, range 120, 4 major divisions, offset -25, span 130 and format "%1.0f". Start and range
	 * become needleMin and needleMax; offsets and spans become the clamp bounds used by
	 * setNeedleValue.
	 */
	private static final float[] needleStartValues = {0.0f, 0.0f, 0.0f, 40.0f, -20.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 30.0f};
	private static final float[] needleRangeValues = {120.0f, 100.0f, 1000.0f, 120.0f, 60.0f, 5.0f, 90.0f, 4.0f, 100.0f, 60.0f, 210.0f};
	/**
	 * Indexed by layoutType; 84 leaves a 192 degree sweep and 90 a 180 degree sweep (see
	 * computeAngles).
	 */
	private static final float[] startAngles = {84.0f, 90.0f};
	/**
	 * loadResources points majorTicks at this table only until allocateArrays replaces it with a
	 * fresh array, so later writes to majorTicks go to that array.
	 */
	private static final int[] majorDivisions = {12, 5, 4, 4, 5, 5, 4, 4, 5, 3, 6};
	private static final int[] needleOffsets = {0, 0, 0, -25, -30, 0, 0, -1, -1, -1, -1};
	private static final int[] needleSpans = {120, 100, 1024, 130, 64, 5, 90, 4, 99, 60, 210};
	private static final int colorBackground = Color.rgb(250, 250, 250);
	private static final int colorRed = Color.rgb(250, 0, 0);
	/**
	 * Pressure zone bounds for zoneFor, copied into zoneLimits and multiplied by 14.5 in the side
	 * view when pressure is shown in PSI; for example 1.75 becomes 25.375.
	 */
	private static final float[] defaultZoneLimits = {1.75f, 2.1f, 2.7f, 3.2f};
	/**
	 * Temperature zone bounds, converted for Fahrenheit as value × 1.8 + 32 and truncated, so 32
	 * becomes 89.
	 */
	private static final int[] defaultZoneTicks = {32, 46, 75, 85};
	/**
	 * One colour per zone number returned by zoneFor, 0 to 4; getDefaultWheelPaint builds one fill
	 * paint for each.
	 */
	private static final int[] wheelColors = {Color.WHITE, Color.rgb(20, 54, 255), Color.rgb(236, 236, 4), Color.rgb(3, 255, 0), Color.rgb(255, 3, 0)};
	private static final int colorRim = Color.rgb(240, 240, 240);
	private static final int colorTimeBackground = Color.rgb(232, 232, 232);
	/**
	 * Readout formats for the bars, indexed by channel like the tables above.
	 */
	private static final String[] valueFormats = {"1.0f", "%1.1f", "%1.0f", "%1.0f", "%1.1f", "%1.2f", "%1.1f", "%1.2f", "%02.0f", "%04.1f", "%02.0f"};
	/**
	 * Unit captions indexed by unit digit plus one; index 8 is substituted for temperature in
	 * Fahrenheit and the last entry becomes voltLabel.
	 */
	private static final String[] unitLabels = {" ", "%", "hPa", "\u00B0C", "T\u00B0", "v", "\u00B0", "Bar", "\u00B0F", "PSI", "Batt."};
	/**
	 * One digit per bar gauge, position i - 1 for bar i, read by setupNeedles; a character that is
	 * not a digit falls back to 0. These strings are static, so values written by setInterface
	 * outlive the view and are shared by every instance.
	 */
	private static String scaleCodes = "0124";
	private static String unitCodes = "0124";
	/**
	 * Digits here index meterInfoNames without the plus-one shift used for scale and unit digits.
	 */
	public static String formatCodes = "0120";
	/**
	 * Digits select the bar colour in createRpmPaint or createSolidPaint; digits those methods
	 * have no case for get a paint with no colour or shader.
	 */
	private static String paletteCodes = "0123";

	private float startAngle; // The angle for the lower-left point of the scale.
	/**
	 * Angle of the speed value zero, (startAngle + 180) % 360; angleFor adds to it and subtracts
	 * 360.
	 */
	private float needleBaseAngle;
	/**
	 * Degrees per minor tick; computeAngles fills only index 0, for the speed scale.
	 */
	private float[] angleStep;
	/**
	 * Horizontal centre of scaleRect, set in drawScale for layoutType 1 and used by arcLength and
	 * drawNeedles as the start of the straight part of the scale.
	 */
	private float centerX;

	/**
	 * Scale value where the limiter section starts in drawScale; at or above the scale maximum no
	 * limiter section is drawn.
	 */
	private float targetSpeed = 120.0f;
	private float speedValue = 120.0f; // Max value of the speed scale

	public int displayValue = 0; // Big digital value
	public int gearIndex = 0; // Gear position

	/**
	 * Set in setInterface, 1 when MainActivity.dashStyle is 2; it also indexes startAngles and the
	 * scale text paints.
	 */
	private int layoutType = 0; // Selects between the two dash layouts.

	private int drawMode; // Needles animate when this is 1 or 2.

	/**
	 * allocateArrays resets this to 4: the speed needle at index 0 and bars 1 to 3, or four bars
	 * in the side view.
	 */
	private int needleCount = 3; // The number of gauges.
	private int[] majorTicks; // The number of major ticks.
	private int subdivisions; // The number of minor ticks within each major tick.
	/**
	 * Spring constant for animateNeedles: acceleration is this value times the remaining distance
	 * to the target.
	 */
	private int damping;
	private int fastDamping; // Used while the needles return to zero.
	/**
	 * For index 0 outside the side view, targetValues and currentValues hold the speed scale value
	 * times 100; setNeedleValue applies the factor and the drawing code divides by 100 again.
	 */
	private float[] targetValues;
	private float[] currentValues;
	private float[] needleVelocities; // Only used during animation; first derivative of currentValues.
	private float[] needleAccelerations; // Only used during animation; second derivative of currentValues.
	private long[] lastMovedTimes; // Only used during animation. Negative values represent a null value.
	/**
	 * Draw loops skip needles whose entry is false; computeAngles, setNeedlesActive and
	 * setNeedleValue set entries to true.
	 */
	private boolean[] needleInitialized;
	private float[] needleMin;
	private float[] needleMax;
	private float[] tickSpacing; // This is the major tick spacing value.
	private float[] tickStepValues; // This is the minor tick spacing value.
	/**
	 * Clamp bounds for setNeedleValue: the lower one is compared with the raw value, the upper one
	 * with the value divided by 100 for the speed needle.
	 */
	private int[] tickOffsets;
	private int[] tickLimits;
	private float[] zoneLimits; // Pressure zone limits
	private int[] zoneTicks; // Temperature zone limits

	// The following values are dimensionless screen sizes between 0 and 1
	private RectF[] needleRects;
	/**
	 * Bounds of the wide scale in layoutType 1; drawArcTicks and drawLineTicks draw it under the
	 * canvas scale set in drawScale.
	 */
	private RectF scaleRect;
	private RectF gaugeRect;
	/**
	 * Slightly smaller bounds used for the moving indicator in layoutType 1, through the narrow
	 * variant of drawArcTicks and drawLineTicks.
	 */
	private RectF scaleRectReverse;
	private RectF fiRect;
	private RectF fanRect;
	private RectF closeLoopRect;
	private RectF adaptedRect;
	private RectF gearRect;
	private RectF gpsRect;
	private RectF batteryRect;
	private RectF rpmRect;
	private RectF wheelLeftRect;
	private RectF wheelRightRect;
	private RectF powerRect;
	private RectF sideRect;
	private RectF fullFaceRect;
	private RectF innerFaceRect;
	private RectF leftPanelRect;
	private RectF leftInnerRect;
	private RectF rightPanelRect;
	private RectF arcRect;

	/**
	 * Horizontal centre of needleRects[0], computed in drawPanels and used to centre bar readouts
	 * in layoutType 0.
	 */
	private float labelCenterX;
	/**
	 * Bar track start and full length in layoutType 0, computed in drawPanels; drawNeedles scales
	 * barWidth by the filled fraction, so renderFace must have run first.
	 */
	private float barWidth;
	private float barLeft;

	public boolean gearSelectFlag;
	private boolean lapFlag;
	public boolean neutralGear = false;
	/**
	 * True only when setGear receives both select and show; it keeps the digits visible instead of
	 * the "---" shown while the GPS icon is lit.
	 */
	private boolean warningFlag = false;
	public boolean fiActive = false;
	public boolean fanActive = false;
	public boolean closeLoopActive = false;
	public boolean adaptedActive = false;
	public boolean powerActive = false;
	private boolean gpsActive = false;
	/**
	 * Chooses the fi icon over the mil icon; renderFace overwrites it from AppGlobals unless
	 * MainActivity.fiIconFromEcu is set, in which case only setFiAndAlt sets it.
	 */
	private boolean altFlag;

	/**
	 * Width divided by height, set in renderFace. Since the canvas is scaled to width and height,
	 * horizontal sizes are divided by it to keep shapes and text from stretching: for a 1600 by
	 * 1000 view, 0.1 / 1.6 = 0.0625 of the width spans the same 100 pixels as 0.1 of the height.
	 */
	private float aspectRatio;
	/**
	 * Text size of refTextPaint (20), used by drawMeterNumbers to convert a width measured with
	 * that paint to the size of a scale paint.
	 */
	private float referenceTextSize;
	/**
	 * Set by setNeedlesActive for the start-up sweep and cleared by setNeedleValue or by
	 * animateNeedles once needle 0 rests at 0; while set, animation uses fastDamping and onDraw
	 * keeps animating.
	 */
	private boolean returnToZero;
	/**
	 * Lap time in milliseconds, drawn as h:mm:ss by drawElapsed.
	 */
	private float elapsedTime;
	/**
	 * Raw scale value from MainActivity.redLine; in layoutType 1 scale numbers from this value
	 * upward use the warning paint.
	 */
	private float limitValue;

	private String[] needleFormats;
	private String[] needleUnits;
	private String[] needleNames;

	private Paint bitmapPaint;

	private int[] wheelColorArray;

	private Paint refTextPaint;
	private Paint rpmTextPaint;
	private Paint unitPaint;
	private Paint neutralTextPaint;
	private Paint timeTextPaint;
	private Paint grayPaint;
	private Paint lineZeroPaint;
	private Paint rimPaint;
	private Paint scalePaint;
	private Paint limiterPaint;
	private Paint revPaint;
	private Paint gpsPaint;

	private Paint[] gearPaints;
	private Paint[] arcPaints;
	private Paint[] backgroundPaints;
	private Paint[] needlePaints;
	private Paint[] meterTextPaints;
	private Paint[] scaleTextPaints;
	private Paint[] locTextPaints;
	private Paint[] valueTextPaints;
	private Paint[] labelPaints;
	private Paint[] unitTextPaints;
	private Paint[] digitPaints;
	private Paint[] wheelPaints;

	/**
	 * True only for layoutType 1 outside the side view, see setLapTimer.
	 */
	private boolean showLapTimer;
	/**
	 * The side view: four colour-zoned bars with front and rear headings instead of the rev scale.
	 */
	private boolean alternateLayout;

	private Bitmap faceBitmap; // The face is drawn into a bitmap.
	/**
	 * Lit icon versions, loaded in renderFace outside the side view and drawn over the face by
	 * drawNeedles while their flags are set.
	 */
	private Bitmap fiOnBitmap;
	private Bitmap milOnBitmap;
	private Bitmap fanOnBitmap;
	private Bitmap closeLoopOnBitmap;
	private Bitmap adaptedOnBitmap;
	private Bitmap powerBitmap;

	private String rpmLabel;
	private String rpmdLabel;
	private String kphLabel;
	private String mphLabel;
	private String voltLabel;

	/**
	 * Null until setNeedlesActive or setVoltValue gives it a value; drawNeedles skips it while
	 * null.
	 */
	private String voltText;

	/**
	 * Text sizes are in canvas units, fractions of the view height; drawText multiplies them by
	 * 1000 while drawing.
	 */
	private float textSizeSmall;
	private float textSizeValueLarge;
	private float textSizeValue;
	private float textSizeRpm;
	private float textSizeMeter;
	private float textSizeUnit;
	private float textSizeSide;
	private float textSizeLoc;
	private float textSizeTime;
	private float textSizeWheel;
	private float textSizeLimiter;
	/**
	 * Plain size for refTextPaint, which only measures text.
	 */
	private float textSizeRef;

	private int sdkVersion;

	/**
	 * Colours copied from the constants in loadResources and read by the paint builders.
	 */
	private int colorActive;
	private int colorWarn;
	private int colorTime;
	private int colorRpm;
	private int colorNeutral;
	private int colorUnit;
	private int colorLimiter;
	private int colorLoc;

	/**
	 * 0 shows the km/h label and 1 the mph label; any other value shows none. It also picks the
	 * start-up display value in setNeedlesActive.
	 */
	public int mileMode;

	/**
	 * Used when the view is inflated from a layout; the context must be a MainActivity, or the
	 * cast throws ClassCastException after the three-argument constructor has finished.
	 */
	@SuppressWarnings("unused")
	public DashView(final Context context, final AttributeSet attributeSet)
	{
		this(context, attributeSet, 0);
		mainActivity = (MainActivity) context;
	}

	/**
	 * loadResources must run before initLayer, because setupNeedles reads the subdivision count,
	 * colours, text sizes and labels set there. The view has no size yet, so the renderFace call
	 * inside setupNeedles returns without a face; onSizeChanged builds it later.
	 */
	public DashView(final Context context, final AttributeSet attributeSet, final int defStyleAttr)
	{
		super(context, attributeSet, defStyleAttr);
		loadResources(context);
		initLayer();
	}

	private void initLayer()
	{
		// Kept for createArcPaint, which leaves the stroke width unset on API level M.
		sdkVersion = Build.VERSION.SDK_INT;
		if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB)
			setLayerType(View.LAYER_TYPE_SOFTWARE, null); // Software rendering
		setupNeedles();
	}

	/**
	 * Fills every layout rectangle in unit coordinates from aspectRatio, so renderFace calls it
	 * after setting that ratio and before any drawing. gaugeX lies near the middle of the left
	 * panel: at an aspect of 1.6, (0.92 + 0.074) / 1.6 / 1.4 ≈ 0.444, giving a panel width of
	 * about 0.888. Which rectangles are set depends on the layout; others keep earlier values or
	 * stay null, and the icon drawing code checks them for null.
	 */
	private void layoutRects()
	{
		float needleWidth;

		arcRect = new RectF(0.04f, 0.04f, 0.96f, 0.98f);

		final float gaugeX = (arcRect.width() + 0.074f) / aspectRatio / 1.4f;
		final float panelWidth = gaugeX * 2.0f;

		leftPanelRect = new RectF(0.016f, 0.020f, panelWidth - 0.024f, 0.95f);
		fullFaceRect = new RectF(0.016f, 0.020f, 0.984f, 0.95f);

		innerFaceRect = new RectF(0.0174f, 0.022f, 0.9826f, 0.948f);

		scaleRect = new RectF(0.112f, 0.116f, 0.872f, 0.64f);
		scaleRectReverse = new RectF(0.140f, 0.140f, 0.842f, 0.620f);

		final float leftInnerRight = panelWidth - 0.0254f;
		leftInnerRect = new RectF(0.0174f, 0.022f, leftInnerRight, 0.948f);
		rightPanelRect = new RectF(panelWidth - 0.0144f, 0.020f, 0.985f, 0.95f);

		gaugeRect = new RectF(gaugeX, 0.76f, 0.5f, 0.82f);

		wheelLeftRect = new RectF(0.0174f, gaugeRect.top + 0.074f, leftInnerRight, 0.948f);
		final float wheelRightLeft = panelWidth - 0.013f;
		wheelRightRect = new RectF(wheelRightLeft, gaugeRect.top + 0.074f, 0.9836f, 0.948f);

		sideRect = new RectF(0.8288f - 0.148f / aspectRatio, 0.28f, 0.03f / aspectRatio + 0.8288f, 0.48f);

		// Gap between the indicator icons below the right wheel panel
		float iconSpacing = ((wheelRightRect.right - wheelRightRect.left) * aspectRatio - 0.4f) / 4.0f;

		// The side view uses all eight slots: 0 to 3 are the bars, odd ones left of centre and
		// even ones right, and 4 to 7 are shorter boxes between the bar rows, each holding the
		// readout of the bar four slots earlier.
		if (alternateLayout)
		{
			needleWidth = 0.388f - 0.02f / aspectRatio;

			needleRects[1] = new RectF(0.5f - 0.02f / aspectRatio - needleWidth, 0.11f, 0.5f - 0.02f / aspectRatio, 0.21f);
			needleRects[0] = new RectF(0.02f / aspectRatio + 0.5f, 0.11f, 0.888f, 0.21f);

			needleRects[3] = new RectF(0.5f - 0.02f / aspectRatio - needleWidth, 0.71f, 0.5f - 0.02f / aspectRatio, 0.81f);
			needleRects[2] = new RectF(0.02f / aspectRatio + 0.5f, 0.71f, 0.888f, 0.81f);

			needleRects[5] = new RectF(0.5f - 0.02f / aspectRatio - needleWidth / 2.3f, 0.23f, 0.5f - 0.02f / aspectRatio, 0.33f);
			needleRects[4] = new RectF(0.02f / aspectRatio + 0.5f, 0.23f, 0.02f / aspectRatio + 0.5f + needleWidth / 2.3f, 0.33f);

			needleRects[7] = new RectF(0.5f - 0.02f / aspectRatio - needleWidth / 2.5f, 0.59f, 0.5f - 0.02f / aspectRatio, 0.69f);
			needleRects[6] = new RectF(0.02f / aspectRatio + 0.5f, 0.59f, 0.02f / aspectRatio + 0.5f + needleWidth / 2.5f, 0.69f);

			powerRect = new RectF(gaugeRect.right - 0.225f / aspectRatio, 0.846f, gaugeRect.right + 0.225f / aspectRatio, 0.946f);

		} else if (layoutType == 0)
		{
			// In layoutType 0 only slot 0 is used, as the right panel that holds all three bars
			// stacked vertically.
			needleRects[0] = new RectF(wheelRightLeft, 0.022f, 0.9836f, 0.948f);

			// With swapped indicators the fi icon moves into the left wheel panel and the fan icon
			// takes the first slot of the right panel; the other icons follow from fanRect either
			// way.
			if (MainActivity.swapIndicators && MainActivity.indicatorLayout == 1)
			{
				fiRect = new RectF(wheelLeftRect.right - 0.3f / aspectRatio / 2, 0.841f, wheelLeftRect.right - 0.3f / aspectRatio / 2 + 0.1f / aspectRatio, 0.941f);
				fanRect = new RectF(iconSpacing / aspectRatio / 2 + wheelRightRect.left, 0.841f, wheelRightRect.left + iconSpacing / aspectRatio / 2 + 0.1f / aspectRatio, 0.941f);
			} else
			{
				// Icons are 0.1 high and 0.1 / aspectRatio wide; iconSpacing is the right panel
				// width in height units less four icon heights, split four ways, and each icon
				// starts one spacing (half a spacing for the first) after the previous one.
				fiRect = new RectF(iconSpacing / aspectRatio / 2 + wheelRightRect.left, 0.841f, wheelRightRect.left + iconSpacing / aspectRatio / 2 + 0.1f / aspectRatio, 0.941f);
				fanRect = new RectF(iconSpacing / aspectRatio + fiRect.right, 0.841f, fiRect.right + iconSpacing / aspectRatio + 0.1f / aspectRatio, 0.941f);
			}
			closeLoopRect = new RectF(iconSpacing / aspectRatio + fanRect.right, 0.841f, fanRect.right + iconSpacing / aspectRatio + 0.1f / aspectRatio, 0.941f);
			adaptedRect = new RectF(iconSpacing / aspectRatio + closeLoopRect.right, 0.841f, closeLoopRect.right + iconSpacing / aspectRatio + 0.1f / aspectRatio, 0.941f);
			rpmRect = new RectF(0.440f / aspectRatio + gaugeRect.left, 0.854f, gaugeRect.left + 0.600f / aspectRatio, 0.924f);
			batteryRect = new RectF(0.390f / aspectRatio + gaugeX, 0.080f, gaugeX + 0.390f / aspectRatio + 0.050f / aspectRatio, 0.130f);
			powerRect = new RectF(gaugeRect.left - 0.225f / aspectRatio, 0.846f, gaugeRect.left + 0.225f / aspectRatio, 0.946f);
			gpsRect = new RectF(0.238f / aspectRatio + gaugeRect.left, gaugeRect.top - 0.086f, gaugeRect.left + 0.378f / aspectRatio, gaugeRect.top - 0.046f);
			gearRect = new RectF(gaugeX - 0.462f / aspectRatio, 0.080f, gaugeX - 0.462f / aspectRatio + 0.050f / aspectRatio, 0.130f);

		} else
		{
			// In layoutType 1, slot 0 holds the numeric speed readout, slots 1 to 3 the bar gauges
			// and slot 4 the voltage; slot 3 takes the width of slot 2 so the lower pair is
			// symmetric.
			needleRects[0] = new RectF(0.32f, 0.590f, 0.500f - 0.02f / aspectRatio, 0.690f);
			needleRects[1] = new RectF(0.02f / aspectRatio + 0.500f, 0.590f, 0.8288f, 0.690f);

			needleRects[2] = new RectF(0.02f / aspectRatio + 0.500f, 0.710f, 0.8288f, 0.810f);
			needleRects[3] = new RectF(0.500f - 0.02f / aspectRatio - needleRects[2].width(), 0.710f, 0.500f - 0.02f / aspectRatio, 0.810f);

			needleRects[4] = new RectF(needleRects[3].left, 0.590f, 0.32f - 0.03f / aspectRatio, 0.690f);

			fiRect = new RectF(0.9144f - 0.056f / aspectRatio, 0.120f, 0.044f / aspectRatio + 0.9144f, 0.220f);
			fanRect = new RectF(0.9144f - 0.056f / aspectRatio, 0.280f, 0.044f / aspectRatio + 0.9144f, 0.380f);

			closeLoopRect = new RectF(0.9144f - 0.056f / aspectRatio, 0.440f, 0.044f / aspectRatio + 0.9144f, 0.540f);
			adaptedRect = new RectF(0.9144f - 0.056f / aspectRatio, 0.600f, 0.044f / aspectRatio + 0.9144f, 0.700f);
			rpmRect = new RectF(0.5f - 0.3f, 0.460f, 0.160f / aspectRatio + 0.500f - 0.300f, 0.530f);
			batteryRect = new RectF(0.390f / aspectRatio + gaugeX, 0.080f, gaugeX + 0.390f / aspectRatio + 0.050f / aspectRatio, 0.130f);
			powerRect = new RectF(gaugeRect.right - 0.225f / aspectRatio, 0.846f, gaugeRect.right + 0.225f / aspectRatio, 0.946f);
			gpsRect = new RectF(0.280f / aspectRatio + 0.500f, gaugeRect.top - 0.360f, 0.414f / aspectRatio + 0.500f, gaugeRect.top - 0.322f);
			gearRect = new RectF(0.8288f - 0.184f / aspectRatio, 0.304f, 0.8288f - 0.184f / aspectRatio + 0.05f / aspectRatio, 0.354f);
		}
	}

	private void createPaints()
	{
		// Filtering smooths faceBitmap when it is drawn.
		bitmapPaint = new Paint();
		bitmapPaint.setFilterBitmap(true);

		// create a background paint for each panel
		for (int i = 0; i < needleCount; i++)
			backgroundPaints[i] = createBackgroundPaint(i);

		// These loops rely on allocateArrays having created the arrays; the value paints get a
		// fixed count of three.
		for (int i = 0; i < 3; i++)
			valueTextPaints[i] = createSideTextPaint(i);
		// paints for the numbers along the scale
		for (int i = 0; i < scaleTextPaints.length; i++)
			scaleTextPaints[i] = createMainTextPaint(i);
		// paints for the big digital value
		for (int i = 0; i < digitPaints.length; i++)
			digitPaints[i] = createUnitTextPaint(i);

		for (int i = 0; i < labelPaints.length; i++)
			labelPaints[i] = createSpeedTextPaint(i);

		for (int i = 0; i < arcPaints.length; i++)
			arcPaints[i] = createArcPaint(i);

		for (int i = 0; i < gearPaints.length; i++)
			gearPaints[i] = createGearTextPaint(i);

		for (int i = 0; i < unitTextPaints.length; i++)
			unitTextPaints[i] = createLimiterTextPaint(i);

		lineZeroPaint = getDefaultLineZeroPaint();
		rimPaint = getDefaultRimPaint();

		scalePaint = getDefaultScalePaint();

		limiterPaint = getDefaultLimiterPaint();
		revPaint = getDefaultRevPaint();

		wheelPaints = getDefaultWheelPaint();
		rpmTextPaint = getDefaultTextRPMPaint();
		unitPaint = getDefaultTextUnitPaint();
		locTextPaints = getDefaultTextLocPaint();
		neutralTextPaint = getDefaultTextNeutralPaint();
		timeTextPaint = getDefaultTextTimePaint();

		grayPaint = getDefaultGrayPaint();

		meterTextPaints = getDefaultTextMeterPaint();
		textSizeTime = 0.060f;
		refTextPaint = getDefaultTextRefPaint();

		gpsPaint = getDefaultGPSPaint();

		// Captured so drawMeterNumbers can scale widths measured with refTextPaint.
		referenceTextSize = refTextPaint.getTextSize();
	}

	private void setupNeedles()
	{
		// Unit settings are read at call time, so a change in MainActivity takes effect only when
		// setupNeedles runs again.
		final boolean psi = MainActivity.pressurePsi;
		final boolean fahrenheit = MainActivity.temperatureFahrenheit;
		drawMode = MainActivity.dashDrawMode;

		// Fresh arrays discard all animation state and earlier values.
		allocateArrays();

		for (int i = 1; i < needleCount; i++)
		{
			String scale = scaleCodes;
			// Bar i reads character i - 1 of each code string; a character outside 0 to 9 gives -1
			// and falls back to 0. The plus one keeps channel 0 for the speed needle, so digit '0'
			// picks channel 1.
			int channel = "0123456789".indexOf(scale.substring(i - 1, i));
			if (channel < 0) channel = 0;
			channel = channel + 1;
			// The Fahrenheit case applies only to bar 3 on channel 3: its range bounds double (40
			// and 120 become 80 and 240) and its clamp bounds convert as × 9 / 5 + 32 in integer
			// arithmetic, so an offset of -25 becomes -13 and a span of 130 becomes 266. For every
			// other bar × 5 / 5 leaves the value unchanged.
			needleMin[i] = needleStartValues[channel] * ((i == 3 && channel == 3 && fahrenheit) ? 2 : 1);
			needleMax[i] = needleRangeValues[channel] * ((i == 3 && channel == 3 && fahrenheit) ? 2 : 1);
			majorTicks[i] = majorDivisions[channel];
			tickOffsets[i] = needleOffsets[channel] * ((i == 3 && channel == 3 && fahrenheit) ? 9 : 5) / 5 + ((i == 3 && channel == 3 && fahrenheit) ? 32 : 0);
			tickLimits[i] = needleSpans[channel] * ((i == 3 && channel == 3 && fahrenheit) ? 9 : 5) / 5 + ((i == 3 && channel == 3 && fahrenheit) ? 32 : 0);
			needleFormats[i] = valueFormats[channel];

			String units = unitCodes;
			int unit = "0123456789".indexOf(units.substring(i - 1, i));
			if (unit < 0) unit = 0;
			unit = unit + 1;
			// Same rule for the caption: bar 3 with unit index 3 shows index 8 in Fahrenheit and
			// index 3 otherwise.
			unit = i != 3 || unit != 3 ? unit : (fahrenheit ? 8 : 3);

			needleUnits[i] = unitLabels[unit];

			String format = formatCodes;
			int info = "0123456789".indexOf(format.substring(i - 1, i));
			if (info < 0) info = 0;
			// Unlike scale and unit digits, the format digit indexes meterInfoNames without a
			// shift.
			needleNames[i] = meterInfoNames[info];

			String paint = paletteCodes;
			int color = "0123456789".indexOf(paint.substring(i - 1, i));
			if (color < 0) color = 0;

			// Gradient bar paints in layoutType 0, flat ones otherwise.
			needlePaints[i] = layoutType == 0 ? createRpmPaint(color) : createSolidPaint(color);

			currentValues[i] = 0f;
			targetValues[i] = 0f;
		}

		// The side view has four bars but only three code positions: bar 0 copies the scale of bar
		// 1 and bar 3 copies bar 2, so each pair shares one range. Names are not copied.
		if (alternateLayout)
		{
			needleMin[0] = needleMin[1];
			needleMax[0] = needleMax[1];
			majorTicks[0] = majorTicks[1];
			tickOffsets[0] = tickOffsets[1];
			tickLimits[0] = tickLimits[1];
			needleFormats[0] = needleFormats[1];
			needleUnits[0] = needleUnits[1];
			needlePaints[0] = needlePaints[1];

			needleMin[3] = needleMin[2];
			needleMax[3] = needleMax[2];
			majorTicks[3] = majorTicks[2];
			tickOffsets[3] = tickOffsets[2];
			tickLimits[3] = tickLimits[2];
			needleFormats[3] = needleFormats[2];
			needleUnits[3] = needleUnits[2];

			// Zone bounds are recomputed from the defaults on every call, so repeated setup does
			// not compound the PSI or Fahrenheit factors.
			for (int i = 0; i < zoneLimits.length; i++)
				zoneLimits[i] = defaultZoneLimits[i] * (psi ? 14.5f : 1f);
			for (int i = 0; i < zoneTicks.length; i++)
				zoneTicks[i] = (int) (defaultZoneTicks[i] * (fahrenheit ? 1.8f : 1f) + (fahrenheit ? 32 : 0));

		} else
		{
			// Needle 0 becomes the speed scale, from the first start value to speedValue with one
			// major tick per 10 units: speedValue 120 gives 12 major ticks and an upper clamp of
			// 120.
			needleMin[0] = needleStartValues[0];
			needleMax[0] = speedValue;
			majorTicks[0] = (int) (speedValue / 10f);
			tickOffsets[0] = needleOffsets[0];
			tickLimits[0] = (int) speedValue;

			startAngle = startAngles[layoutType];

			// Index 4 gives the faint uniform paint drawPanels uses for the empty bar tracks.
			needlePaints[0] = createRpmPaint(4);

			voltLabel = unitLabels[unitLabels.length - 1];
		}

		// Order matters: computeAngles needs the ranges and tick counts set above, createPaints
		// needs the arrays from allocateArrays, and renderFace needs the paints.
		computeAngles();
		createPaints();
		invalidate();
		renderFace();
	}

	private void allocateArrays()
	{
		// Fixes the needle count, so every per-needle array has four entries; needleRects gets
		// eight slots for the side view and needlePaints five.
		needleCount = 4;
		needleMin = new float[needleCount];
		needleMax = new float[needleCount];
		majorTicks = new int[needleCount];
		tickOffsets = new int[needleCount];
		tickLimits = new int[needleCount];

		// Drawing
		needleRects = new RectF[needleCount + 4];
		needleFormats = new String[needleCount];
		needleUnits = new String[needleCount];
		backgroundPaints = new Paint[needleCount];

		scaleTextPaints = new Paint[3];
		valueTextPaints = new Paint[3];
		labelPaints = new Paint[3];
		unitTextPaints = new Paint[2];
		digitPaints = new Paint[needleCount];
		gearPaints = new Paint[needleCount];
		needleNames = new String[needleCount];
		needlePaints = new Paint[needleCount + 1];
		arcPaints = new Paint[3];
		// Animation
		targetValues = new float[needleCount];
		currentValues = new float[needleCount];
		needleVelocities = new float[needleCount];
		needleAccelerations = new float[needleCount];
		lastMovedTimes = new long[needleCount];
		needleInitialized = new boolean[needleCount];
		wheelPaints = new Paint[needleCount];

		// -1 marks a needle with no timestamp yet; animateNeedles stamps it on the first frame in
		// which it must move.
		for (int i = 0; i < needleCount; i++)
			lastMovedTimes[i] = -1;
	}

	private void computeAngles()
	{
		// For example startAngle 84 gives 264 and startAngle 90 gives 270.
		needleBaseAngle = ((startAngle + 180f) % 360f);

		tickSpacing = new float[majorTicks.length];
		tickStepValues = new float[needleCount];
		angleStep = new float[needleCount];

		// Every needle is marked drawable, including any not yet given a value.
		for (int i = 0; i < needleCount; i++)
			needleInitialized[i] = true;

		for (int i = 0; i < needleCount; i++)
		{
			// tickSpacing is the value per major tick and tickStepValues per minor tick; a range
			// of 120 with 12 major ticks and 2 subdivisions gives 10 and 5. A speed below 10 gives
			// zero major ticks and a non-finite spacing.
			tickSpacing[i] = (needleMax[i] - needleMin[i]) / majorTicks[i];
			tickStepValues[i] = tickSpacing[i] / subdivisions;

			// The usable sweep is 360 less the gap at both ends, spread over the minor ticks: 360
			// - 2 × 84 = 192 degrees over 24 ticks gives 8 degrees each; with startAngle 90 it is
			// 180 / 24 = 7.5.
			if (i == 0) angleStep[0] = (360f - startAngle * 2) / (majorTicks[0] * subdivisions);
		}
	}

	private String replaceChars(String code, String data)
	{
		// Overwrites the leading characters of code with those of data and keeps the rest: code
		// "0124" with data "31" gives "3124". Empty data returns code unchanged, and data longer
		// than code extends it, since StringBuilder.replace accepts a start equal to the length.
		StringBuilder builder = new StringBuilder(code);

		for (int i = 0; i < data.length(); i++)
			builder.replace(i, i + 1, data.substring(i, i + 1));

		return builder.toString();
	}

	private void loadResources(final Context context)
	{
		// Temporary until allocateArrays creates the per-needle array.
		majorTicks = majorDivisions;

		// Minor ticks per major tick; computeAngles and tickPosition divide by it.
		subdivisions = 2;
		damping = 10;
		fastDamping = 4; // Used while the gauge is returning to zero.

		colorActive = colorBackground;
		colorWarn = colorRed;
		colorTime = colorTimeBackground;
		colorRpm = Color.WHITE;
		colorNeutral = Color.GREEN;
		colorUnit = Color.WHITE;
		colorLimiter = Color.YELLOW;
		colorLoc = Color.GRAY;

		wheelColorArray = wheelColors;

		textSizeSmall = 0.200f;
		textSizeValueLarge = 0.250f;
		textSizeValue = 0.300f;
		textSizeRpm = 0.140f;
		textSizeMeter = 0.035f;
		textSizeUnit = 0.020f;
		textSizeSide = 0.030f;
		textSizeLoc = 0.050f;

		textSizeWheel = 0.090f;
		textSizeLimiter = 0.060f;
		textSizeRef = 20;

		// Cloned so the side-view scaling in setupNeedles never alters the shared defaults.
		zoneLimits = defaultZoneLimits.clone();
		zoneTicks = defaultZoneTicks.clone();
		meterInfoNames = getResources().getStringArray(R.array.meter_info);

		rpmLabel = (layoutType == 0 ? "" : context.getText(R.string.rpmd).toString()) + context.getText(R.string.rpmx).toString();
		kphLabel = context.getText(R.string.kph).toString();
		mphLabel = context.getText(R.string.mph).toString();
		rpmdLabel = context.getText(R.string.rpmd).toString();

		// This order fixes the meaning of i / 2 in drawLabels: 0 is pressure, 1 is temperature.
		pressureTempLabels = new String[2];
		pressureTempLabels[0] = context.getText(R.string.pressure).toString();
		pressureTempLabels[1] = context.getText(R.string.temperature).toString();

		frontLabel = context.getText(R.string.front).toString();
		rearLabel = context.getText(R.string.rear).toString();
	}

	/**
	 * The cast truncates toward zero, so 40.9 prints "40" and -0.5 prints "0"; the default locale
	 * chooses the digits.
	 */
	@SuppressLint("DefaultLocale")
	private String formatInt(float value)
	{
		return String.format("%d", (int) (value));
	}

	private int measureSize(int mode, int size)
	{
		// Both bounded modes take the offered size in full; an unspecified parent gets 800 pixels.
		switch (mode)
		{
		case View.MeasureSpec.EXACTLY:
			return size;
		case View.MeasureSpec.AT_MOST:
			return size;
		default:
			return 800;
		}
	}

	// The needle is pulled toward its target like a spring; velocity and acceleration are integrated over the time since the last frame.
	private void animateNeedles()
	{
		// Checks needles from last to first. A needle moves only while it is farther from its
		// target than a thousandth of its maximum, e.g. 0.12 for a maximum of 120.
		boolean invalidate = false;
		for (int i = needleCount - 1; i >= 0; i--)
		{
			if (Math.abs(currentValues[i] - targetValues[i]) > needleMax[i] / 1000f)
			{
				if (-1 != lastMovedTimes[i])
				{
					// Time difference in seconds.
					float deltaT = (System.currentTimeMillis() - lastMovedTimes[i]) / 1000f;
					// The sign of the velocity before this step decides which side counts as
					// passing the target below.
					float needleSign = Math.signum(needleVelocities[i]);
					if (Math.abs(needleVelocities[i]) < 90f)
						needleAccelerations[i] = (returnToZero ? fastDamping : damping) * (targetValues[i] - currentValues[i]);
					else
					{
						needleAccelerations[i] = 0;
					}
					// Explicit Euler step: position advances with the old velocity, then velocity
					// with the new acceleration. With damping 10, a needle at 0 aiming at 100 gets
					// an acceleration of 1000 units per second squared.
					needleAccelerations[i] = (returnToZero ? fastDamping : damping) * (targetValues[i] - currentValues[i]);
					currentValues[i] += needleVelocities[i] * deltaT; // update the position
					needleVelocities[i] += needleAccelerations[i] * deltaT; // update the velocity
					// Snap to the target once it has been passed.
					if ((targetValues[i] - currentValues[i]) * needleSign < needleMax[i] / 1000f * needleSign)
					{
						// Reached once the remaining gap, measured in the direction of travel,
						// falls under the tolerance or the needle overshoots; a rising needle
						// aiming at 100 with tolerance 0.12 snaps at 99.95. With zero velocity the
						// sign is 0 and the test fails, so a needle starting from rest never snaps
						// on its first step.
						currentValues[i] = targetValues[i];
						needleVelocities[i] = 0;
						needleAccelerations[i] = 0;
						lastMovedTimes[i] = -1;
					} else
					{
						// A fresh timestamp makes the next frame integrate only the time since
						// this one.
						lastMovedTimes[i] = System.currentTimeMillis();
					}
					// The start-up sweep ends only when needle 0 has snapped to exactly 0.
					if (returnToZero && (0 == i) && (0 == currentValues[0]) && (lastMovedTimes[0] < 0))
					{
						returnToZero = false;
					}
					invalidate = true;
				} else
				{
					// First frame for this needle: stamp the time and run the whole pass again, so
					// the step above sees a near-zero time difference instead of the time since
					// the epoch.
					lastMovedTimes[i] = System.currentTimeMillis();
					animateNeedles();
				}
			}
		}
		// invalidate schedules onDraw, which calls this method again while the conditions in
		// onDraw hold, forming the animation loop.
		if (invalidate)
			invalidate();
	}

	@SuppressLint("DefaultLocale")
	private void drawElapsed(final Canvas canvas, final float time)
	{
		// Splits milliseconds into hours modulo 24, minutes and seconds: 3,725,000 ms gives
		// 1:02:05.
		int h = (int) ((time / (60 * 60 * 1000)) % 24);
		int m = (int) ((time / (60 * 1000)) % 60);
		int s = (int) (time / 1000) % 60;

		String str = String.format("%01d:%02d:%02d", h, m, s);

		drawText(str, leftInnerRect.left + 0.02f, leftInnerRect.top + 0.086f, 0.9f / aspectRatio, canvas, timeTextPaint);
	}

	/**
	 * A hairline paint (stroke width 0, as createArcPaint leaves it on API level M) is redrawn
	 * several times, eight for the narrow bounds and three for the wide ones, each pass moving the
	 * left edge 0.001 right and the top 0.0014 down to build thickness; a paint with a width is
	 * drawn once.
	 */
	private void drawArcTicks(
		final Canvas canvas,
		final boolean narrow,
		final float startAngle,
		final float sweepAngle,
		final Paint paint)
	{
		final int ticks = paint.getStrokeWidth() == 0 ? (narrow ? 8 : 3) : 1;
		RectF arcRect = new RectF(narrow ? scaleRectReverse : scaleRect);

		for (int i = 0; i < ticks; ++i)
		{
			arcRect.left = (narrow ? scaleRectReverse.left : scaleRect.left) + 0.001f * (float) i;
			arcRect.top = (narrow ? scaleRectReverse.top : scaleRect.top) + (float) i * 0.0014f;
			canvas.drawArc(arcRect, startAngle, sweepAngle, false, paint);
		}
	}

	private void drawLineTicks(
		final Canvas canvas,
		final boolean narrow,
		final float startX,
		final float endX,
		final Paint paint)
	{
		final int ticks = paint.getStrokeWidth() == 0 ? (narrow ? 8 : 3) : 1;

		RectF arcRect = new RectF(narrow ? scaleRectReverse : scaleRect);

		for (int i = 0; i < ticks; ++i)
		{
			if (narrow)
			{
				arcRect.top = scaleRectReverse.top + i * 0.0014f;
				canvas.drawLine(startX - 0.002f, arcRect.top, endX, arcRect.top, paint);
			} else
			{
				arcRect.top = scaleRect.top + i * 0.0014f;
				canvas.drawLine(startX, arcRect.top, endX, arcRect.top, paint);
			}
		}
	}

	/**
	 * Returns false while renderFace has produced no face, e.g. before the view has a size, and
	 * onDraw then draws nothing.
	 */
	private boolean drawFaceBitmap(final Canvas canvas)
	{
		boolean drawnBitmap;
		if (null != faceBitmap)
		{
			canvas.drawBitmap(faceBitmap, 0, 0, bitmapPaint);
			drawnBitmap = true;
		} else
			drawnBitmap = false;
		return drawnBitmap;
	}

	private void drawPanels(final Canvas canvas)
	{
		// Computed here rather than in layoutRects, so it follows the rectangles of the latest
		// renderFace.
		labelCenterX = ((needleRects[0].right - needleRects[0].left) / 2) + needleRects[0].left;

		if (layoutType == 0 & !alternateLayout)
		{
			// layoutType 0 draws a left and a right panel, each a rim with an inner gradient, two
			// divider lines and three empty bar tracks.
			canvas.drawRoundRect(leftPanelRect, 0.016f, 0.024f, rimPaint);
			canvas.drawRoundRect(leftInnerRect, 0.016f, 0.024f, backgroundPaints[0]);
			canvas.drawRoundRect(rightPanelRect, 0.016f, 0.024f, rimPaint);
			canvas.drawRoundRect(needleRects[0], 0.016f, 0.024f, backgroundPaints[1]);
			canvas.drawLine(gaugeRect.left - 0.48f / aspectRatio, powerRect.top - 0.018f, 0.46f / aspectRatio + gaugeRect.left, powerRect.top - 0.018f, grayPaint);
			canvas.drawLine(wheelRightRect.left + 0.005f / aspectRatio, powerRect.top - 0.018f, wheelRightRect.right - 0.005f / aspectRatio, powerRect.top - 0.018f, grayPaint);

			barLeft = needleRects[0].left + 0.04f / aspectRatio;
			barWidth = needleRects[0].right - 0.04f / aspectRatio - barLeft;

			for (int i = 1; i < targetValues.length; i++)
			{
				// Track i spans y from i × 0.246 - 0.1 to i × 0.246 - 0.004, so bar 1 covers 0.146
				// to 0.242 and bar 3 0.638 to 0.734; drawNeedles fills the same bands.
				// targetValues has four entries, so i runs 1 to 3.
				canvas.drawRect(0.04f / aspectRatio + needleRects[0].left, i * 0.246f - 0.1f, barLeft + barWidth, i * 0.246f - 0.004f, needlePaints[0]);
			}

		} else
		{
			// Other layouts get one full-width panel and an outline of every needle rectangle that
			// layoutRects set.
			canvas.drawRoundRect(fullFaceRect, 0.016f, 0.024f, rimPaint);
			canvas.drawRoundRect(innerFaceRect, 0.016f, 0.024f, backgroundPaints[0]);
			for (RectF rect : needleRects)
				if (rect != null)
					canvas.drawRect(rect, lineZeroPaint);
		}

		if (alternateLayout) // SIDE VIEW
		{
			drawText(frontLabel, 0.85f, 0.48f, 1f / aspectRatio, canvas, locTextPaints[1]);
			drawText(rearLabel, 0.15f, 0.48f, 1f / aspectRatio, canvas, locTextPaints[0]);
		}
	}

	private void renderFace()
	{
		// The previous face is recycled first so two full-size bitmaps are not held at once.
		if (null != faceBitmap)
		{
			faceBitmap.recycle();
			faceBitmap = null;
		}
		try
		{
			int width = getWidth();
			int height = getHeight();

			// Before layout the view has no size; faceBitmap stays null and onDraw draws nothing
			// until onSizeChanged calls here again.
			if (width * height == 0) return;

			aspectRatio = (float) width / (float) height;

			faceBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(faceBitmap);
			// From here on, drawing uses unit coordinates: (1, 1) is the bottom-right corner.
			c.scale(width, height);
			// Must precede drawing, since the rectangles are rebuilt from the new aspectRatio.
			layoutRects();
			drawPanels(c);
			drawScale(c);

			int res = R.drawable.logo;

			// The first matching maker flag wins; with MainActivity.genericLogo set, or no flag
			// true, the default logo stays.
			if (!MainActivity.genericLogo)
			{
				if (AppGlobals.isDucati)
					res = R.drawable.ducati;
				else if (AppGlobals.isEagle)
					res = R.drawable.eagle;
				else if (AppGlobals.isMorini)
					res = R.drawable.morini;
				else if (AppGlobals.isGilera)
					res = R.drawable.gilera;
				else if (AppGlobals.isKawasaki)
					res = R.drawable.kawasaki;
				else if (AppGlobals.isAprilia | AppGlobals.isApriliaRsv | AppGlobals.isApriliaTuono | AppGlobals.isApriliaShiver | AppGlobals.isApriliaDorsoduro)
					res = R.drawable.aprilia;
				else if (AppGlobals.isBenelli | AppGlobals.hasPowerIcon)
					res = R.drawable.benelli;
				else if (AppGlobals.isKtm)
					res = R.drawable.ktm;
				else if (AppGlobals.isHusqvarna)
					res = R.drawable.husqvarna;
				else if (AppGlobals.isCcm)
					res = R.drawable.ccm;
				else if (AppGlobals.isBmw)
					res = R.drawable.bmw;
				else if (AppGlobals.isTriumph)
					res = R.drawable.triumph;
			}

			Bitmap logoBitmap = BitmapFactory.decodeResource(getResources(), res);

			if (logoBitmap != null)
				c.drawBitmap(logoBitmap, null, powerRect, null);

			if (alternateLayout) // SIDE VIEW
			{
				// A translucent image covers nearly the whole face in the side view.
				Paint paint = new Paint();

				paint.setAlpha(80);

				RectF rect = new RectF(aspectRatio * 0.060f, 0.080f / aspectRatio, 1f - 0.060f * aspectRatio, 1f - 0.160f / aspectRatio);

				c.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.trace_speed), null, rect, paint);
			} else
			{
				// Unless the ECU decides, the fi icon is shown for the listed maker flags and the
				// mil icon otherwise.
				if (!MainActivity.fiIconFromEcu) altFlag = AppGlobals.isKtm | AppGlobals.isHusqvarna | AppGlobals.isKawasaki;

				Bitmap fiBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fi_off);
				Bitmap milBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.mil_off);
				fiOnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fi_on);
				milOnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.mil_on);

				Bitmap fanBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fan_off);
				fanOnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fan_on);

				Bitmap closeLoopBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.closeloop_off);
				closeLoopOnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.closeloop_on);

				Bitmap adaptedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.adapted_off);
				adaptedOnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.adapted_on);

				Bitmap gearBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.gear);
				Bitmap batteryBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.battery);
				Bitmap gpsBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.gps);
				powerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.power);

				// Icons are drawn here in their unlit state; drawNeedles paints the lit versions
				// over them.
				if (fiRect != null & fiBitmap != null & milBitmap != null)
					c.drawBitmap(altFlag ? fiBitmap : milBitmap, null, fiRect, null);

				if (fanRect != null & fanBitmap != null)
					c.drawBitmap(fanBitmap, null, fanRect, null);

				if (closeLoopRect != null & closeLoopBitmap != null)
					c.drawBitmap(closeLoopBitmap, null, closeLoopRect, null);

				if (adaptedRect != null & adaptedBitmap != null)
					c.drawBitmap(adaptedBitmap, null, adaptedRect, null);

				if (gearRect != null & gearBitmap != null)
					c.drawBitmap(gearBitmap, null, gearRect, null);

				// The battery appears only in layoutType 0 and GPS only while gpsActive, which is
				// why setGear rebuilds the face when that flag changes.
				if (batteryRect != null & batteryBitmap != null & layoutType == 0)
					c.drawBitmap(batteryBitmap, null, batteryRect, null);

				if (gpsRect != null & gpsBitmap != null & gpsActive)
					c.drawBitmap(gpsBitmap, null, gpsRect, gpsPaint);
			}

		} catch (final OutOfMemoryError error)
		{
			// Out-of-memory during bitmap creation or decoding is passed to the activity;
			// faceBitmap may be null afterwards, and onDraw then draws nothing.
			mainActivity.handleOutOfMemory("DASH");
		}
	}

	private void drawScale(final Canvas canvas)
	{
		boolean above = false;

		if (!alternateLayout)
		{
			// When the limit is at or above the scale maximum there is no limiter section.
			if (targetSpeed >= needleMax[0]) above = true;

			canvas.save();

			// Scales x by 1.4 / aspectRatio against 1.4 in layoutType 0 so the arc keeps its shape
			// at any aspect ratio; layoutType 1 uses a fixed 0.7 by 1.4.
			canvas.scale(layoutType == 0 ? 1.4f / aspectRatio : 0.7f, 1.4f);

			if (layoutType == 0)
			{
				// A filled wedge with scalePaint runs from the start of the scale to the limit,
				// then a limiter wedge beyond it; their radial gradients paint only an outer band,
				// so the wedges show as ring segments.
				float sweepAngle = 90f - startAngle;

				float endAngle = angleFor(Math.min(targetSpeed, needleMax[0]));

				canvas.drawArc(arcRect, startAngle - 7.5f + 90f, endAngle % 180f + sweepAngle + (above ? 15f : 7.5f) + 90f, true, scalePaint);

				if (!above)
				{
					float limitAngle = angleFor(targetSpeed);
					canvas.drawArc(arcRect, limitAngle - 90f, Math.abs(180f - startAngle - limitAngle + 7.5f), true, limiterPaint);
				}
			} else
			{
				// layoutType 1 scale: a quarter arc from 180 to 270 degrees, then a straight line
				// out to 1.184, split at the limit by arcLength into a white and a red part.
				centerX = (scaleRect.right - scaleRect.left) / 2 + scaleRect.left;

				drawArcTicks(canvas, false, -180f, 90f, arcPaints[0]);

				if (!above)
				{
					float arcLen = arcLength(targetSpeed, true);
					drawLineTicks(canvas, false, centerX, centerX + arcLen, arcPaints[0]);
					drawLineTicks(canvas, false, centerX + arcLen, 1.184f, arcPaints[1]);
				} else
				{
					drawLineTicks(canvas, false, centerX, 1.184f, arcPaints[0]);
				}
			}

			// Drawn under the same transform as the scale; the restore that follows lets
			// drawLabels work in plain unit coordinates.
			drawMeterNumbers(canvas);
			canvas.restore();
		}
		drawLabels(canvas);
	}

	private void drawLabels(final Canvas canvas)
	{
		// Side view labels: the unit in each readout box, the bar limits at its ends, and a
		// heading per pair. i / 2 maps bars 0 and 1 to pressure and 2 and 3 to temperature; even
		// bars anchor the heading at their right edge with a right-aligned paint, odd ones at
		// their left edge, below the top row and above the bottom row.
		if (alternateLayout)
		{
			for (int i = 0; i < needleCount; i++)
			{
				drawText(needleUnits[i], needleRects[i + 4].right - 0.012f / aspectRatio, needleRects[i + 4].bottom - 0.015f, 1f / aspectRatio, canvas, valueTextPaints[1]);

				drawText(formatInt(needleMin[i]), needleRects[i].left + 0.012f / aspectRatio, needleRects[i].bottom - 0.015f, 1f / aspectRatio, canvas, valueTextPaints[0]);
				drawText(formatInt(needleMax[i]), needleRects[i].right - 0.012f / aspectRatio, needleRects[i].bottom - 0.015f, 1f / aspectRatio, canvas, valueTextPaints[1]);

				if (i / 2 < pressureTempLabels.length)
					drawText(pressureTempLabels[i / 2], ((i & 1) == 0) ? needleRects[i].right : needleRects[i].left, i < 2 ? (needleRects[i].bottom + 0.042f) : (needleRects[i].top - 0.020f), 1f / aspectRatio,
						canvas, meterTextPaints[(i & 1) == 1 ? 0 : 1]);
			}
		} else if (layoutType == 0) // LEFT
		{
			// layoutType 0 labels; bar names and units go above each bar at i × 0.246 - 0.118 and
			// the limits below at i × 0.246 + 0.036, so bar 1 has labels at 0.128 and 0.282.
			drawText(rpmLabel, gaugeRect.left + 0.555f / aspectRatio, gaugeRect.bottom, 1.7f / aspectRatio, canvas, unitPaint);

			String mLabel = mileMode == 0 ? kphLabel : mileMode == 1 ? mphLabel : "";

			drawText(mLabel, gaugeRect.left + 0.240f / aspectRatio, 0.025f + gaugeRect.top, 1.4f / aspectRatio, canvas, meterTextPaints[0]);

			drawText(rpmdLabel, gaugeRect.left - 0.576f / aspectRatio, gaugeRect.bottom, 1.7f / aspectRatio, canvas, unitPaint);

			canvas.drawRoundRect(wheelLeftRect, 0.016f, 0.024f, backgroundPaints[2]);
			canvas.drawRoundRect(wheelRightRect, 0.016f, 0.024f, backgroundPaints[3]);

			for (int i = 1; i < needleCount; i++)
			{
				drawText(needleNames[i], 0.04f / aspectRatio + needleRects[0].left, i * 0.246f - 0.118f, 1f / aspectRatio, canvas, valueTextPaints[0]);
				drawText(needleUnits[i], needleRects[0].right - 0.04f / aspectRatio, i * 0.246f - 0.118f, 1f / aspectRatio, canvas, valueTextPaints[1]);

				drawText(formatInt(needleMin[i]), 0.04f / aspectRatio + needleRects[0].left, i * 0.246f + 0.036f, 1f / aspectRatio, canvas, valueTextPaints[0]);
				drawText(formatInt(needleMax[i]), needleRects[0].right - 0.04f / aspectRatio, i * 0.246f + 0.036f, 1f / aspectRatio, canvas, valueTextPaints[1]);
			}

		} else // RIGHT
		{
			// layoutType 1 labels: each bar gets its name and unit along its bottom edge and its
			// limits near its top edge.
			drawText(rpmdLabel, scaleRect.left - 0.064f, 0.584f, 1.7f / aspectRatio, canvas, unitPaint);
			drawText(rpmLabel, 0.8288f - 0.048f / aspectRatio, 0.204f, 1.7f / aspectRatio, canvas, unitPaint);

			String mLabel = mileMode == 0 ? kphLabel : mileMode == 1 ? mphLabel : "";

			drawText(mLabel, 0.274f / aspectRatio + 0.5f, gaugeRect.top - 0.24f, 1.4f / aspectRatio, canvas, meterTextPaints[0]);

			for (int i = 1; i < needleCount; i++)
			{
				drawText(needleNames[i], needleRects[i].left + 0.012f / aspectRatio, needleRects[i].bottom - 0.016f, 1f / aspectRatio, canvas, valueTextPaints[0]);
				drawText(needleUnits[i], needleRects[i].right - 0.012f / aspectRatio, needleRects[i].bottom - 0.016f, 1f / aspectRatio, canvas, valueTextPaints[1]);

				drawText(formatInt(needleMin[i]), needleRects[i].left + 0.012f / aspectRatio, needleRects[i].top + 0.038f, 1f / aspectRatio, canvas, valueTextPaints[0]);
				drawText(formatInt(needleMax[i]), needleRects[i].right - 0.012f / aspectRatio, needleRects[i].top + 0.038f, 1f / aspectRatio, canvas, valueTextPaints[1]);
			}

			// Voltage caption in slot 4; drawNeedles writes the reading at the right edge of the
			// same box.
			drawText(voltLabel, needleRects[4].left + 0.012f / aspectRatio, needleRects[4].bottom - 0.016f, 1f / aspectRatio, canvas, valueTextPaints[0]);
		}
	}

	/**
	 * Draws text at x and y, in coordinates that go from 0 to 1 along each axis, stretched horizontally by reserveTextScale.
	 */
	private void drawText(final String reserve, float posRightX, float posRightY, float reserveTextScale, final Canvas masterCanvas, final Paint valuePaint)
	{
		// The paint's size is multiplied by 1000 and the canvas scaled by reserveTextScale / 1000
		// across and 1 / 1000 down, so the text is laid out at an ordinary size and shrunk back
		// into unit space; x is divided by the scale so it lands at posRightX afterwards. Example:
		// size 0.03 draws at 30, and with a scale of 1 / 1.6, x = 0.5 becomes 800, which the
		// 0.000625 canvas factor returns to 0.5. The size is restored, so shared paints are left
		// unchanged.
		float reserveTextSize = valuePaint.getTextSize();

		valuePaint.setTextSize(reserveTextSize * 1000);
		masterCanvas.save();
		masterCanvas.scale(reserveTextScale / 1000, 0.001f);
		masterCanvas.drawText(reserve, posRightX * 1000 / reserveTextScale, posRightY * 1000, valuePaint);
		masterCanvas.restore();
		valuePaint.setTextSize(reserveTextSize);
	}

	/**
	 * Labels the major ticks of the speed scale with the tick value divided by 10. It walks every
	 * minor tick from the start angle, stepping angleStep[0] each time, and labels only whole
	 * multiples of the major spacing: a maximum of 120 with 12 major ticks and 2 subdivisions
	 * gives 25 ticks and 13 labels, 0 to 12.
	 */
	@SuppressLint("DefaultLocale")
	private void drawMeterNumbers(final Canvas canvas)
	{
		Paint[] paints = scaleTextPaints;

		float scaleAngle = 270f - startAngle;

		float paintSize = paints[layoutType].getTextSize();

		// Pairs of base offset and step for the labels on the straight part of the scale, chosen by scale size.
		float[] factors = {-0.364f, -0.1656f, -0.398f, -0.1325f, -0.422f, -0.11f, -0.44f, -0.094f, -0.449f, -0.0825f};

		// sizeIndex picks a base offset and step pair for labels on the straight part: 24 minor
		// ticks give 24 / 4 - 4 = 2, hence -0.422 and -0.11; fewer than 16 ticks fall back to the
		// first pair.
		int maxticks = majorTicks[0] * subdivisions;
		int sizeIndex = maxticks / 4 - 4;
		int count = maxticks + 1;
		int factorIndex = (sizeIndex < 0 ? 0 : sizeIndex) * 2;
		float baseOffset = factors[factorIndex];
		float offsetStep = factors[factorIndex + 1];

		float straightCount = 0f;
		int color = 0;

		for (int ticks = 0; ticks < count; ticks++)
		{
			float mTickX = tickPosition(ticks, 0);

			// A minor tick between majors leaves a remainder of half a spacing, e.g. 5 for a
			// spacing of 10, and gets no label.
			if (0f == mTickX % ((needleMax[0] - needleMin[0]) / majorTicks[0]))
			{
				float mTick = mTickX + needleMin[0];
				float tickValue = mTick / 10f;
				// Width is measured with refTextPaint at size 20 and scaled to the scale paint, so
				// at size 0.06 it shrinks by 0.06 / 20.
				float mTickWidth = refTextPaint.measureText(formatInt(tickValue)) * paintSize / referenceTextSize;
				double angle = scaleAngle;
				float cosScaleAngle = (float) Math.cos(Math.toRadians(angle));
				float sinScaleAngle = (float) Math.sin(Math.toRadians(angle));

				// layoutType 0 places every label on the arc; layoutType 1 uses the arc only while
				// the cosine is negative, the left half, then places labels along the straight
				// part, each one offsetStep to the right of the previous.
				boolean onArc = layoutType == 0 | cosScaleAngle < 0;
				if (!onArc) straightCount += 1f;

				float mA = onArc ? mTickWidth * cosScaleAngle * 0.3f : baseOffset + straightCount * offsetStep;

				float motionX;
				float shift;
				if (layoutType == 1)
				{
					// On the arc, x follows the cosine of the angle around 0.5 with a radius of
					// 0.44 (layoutType 1) or 0.425, shifted by a fraction of the text width.
					motionX = (onArc ? (cosScaleAngle * 0.88f + 1f) / 2f : -0.04f) - mA;
					shift = ticks > 0 ? 0.0005f : 0f;
				} else
				{
					motionX = (cosScaleAngle * 0.85f + 1f) / 2f - mA;
					shift = 0.005f;
				}
				float textX = motionX + shift;

				// On the arc, y follows the sine, and the drop term moves labels lower as the
				// angle moves away from 90 degrees; a text-size term is added on top.
				float baseY = (onArc ? sinScaleAngle : 1f) * 0.07f;
				float motionY;
				if (layoutType == 1)
				{
					double drop = onArc ? (double) (sinScaleAngle - 1f) * -0.388 : 0.0;
					float dropY = (float) drop;
					motionY = baseY + dropY + (1f - dropY) * (paintSize / 1.5f) - 0.02f;
				} else
				{
					float dropY = (float) ((double) (sinScaleAngle - 1f) * -0.5);
					motionY = baseY + dropY + (1f - dropY) * (paintSize / 1.5f);
				}

				// From the limit on, the numbers are drawn red.
				color |= layoutType == 1 && mTick >= limitValue && ticks < count - 1 ? 1 : 0;

				// In layoutType 1 the colour flag turns on at the first tick whose raw value
				// reaches limitValue and stays on; the last tick cannot turn it on itself. For a
				// limit of 100 on a 120 scale, labels 10, 11 and 12 use the warning paint.
				drawText(String.format("%1.0f", tickValue), textX, motionY, 0.8f, canvas, paints[layoutType + color]);
			}

			if (ticks < count - 1)
			{
				// The angle is not advanced after the last tick.
				scaleAngle -= angleStep[0];
			}
		}
	}

	private float tickPosition(int ticks, int needle)
	{
		// Value offset from the minimum at a minor tick index: tick 3 with a major spacing of 10
		// and 2 subdivisions is 15.
		return (ticks) * (tickSpacing[needle] / subdivisions);
	}

	private float angleFor(float position)
	{
		// Clamps to the speed scale, then converts: value / minor step × degrees per step, added
		// to needleBaseAngle less 360. With startAngle 84 and a 0 to 120 scale, 0 maps to -96, 60
		// to 0 and 120 to 96; with startAngle 90 they map to -90, 0 and 90.
		if (position < needleMin[0])
		{
			position = needleMin[0];
		}
		if (position > needleMax[0])
		{
			position = needleMax[0];
		}

		return (needleBaseAngle + (position / tickStepValues[0]) * angleStep[0]) - 360f;
	}

	private float arcLength(float currentKPH, boolean stop)
	{
		// Maps values in the upper half of the scale onto the straight part: half the maximum
		// gives centerX and the maximum the right end, 1.152, or 1.184 while returning to zero
		// when stop is false. With centerX 0.492 and a maximum of 120, 90 gives 0.492 + 30 × 0.011
		// = 0.822.
		float scale = ((!stop && returnToZero ? 1.184f : 1.152f) - centerX) / (needleMax[0] / 2);

		return (currentKPH - needleMax[0] / 2) * scale;
	}

	// Colour zone of a wheel value: kind 0 is pressure, otherwise temperature.
	private int zoneFor(float value, int kind)
	{
		// Returns a wheelColors index. Pressure: at or beyond the outer bounds 4, between outer
		// and inner bounds 2, within the inner bounds 3; with the bar defaults 1.5 gives 4, 2.0
		// gives 2 and 2.5 gives 3. Temperature is truncated first: up to the first bound 1, from
		// the last 4, outside the middle two 2, otherwise 3; 20 gives 1, 40 gives 2, 60 gives 3
		// and 90 gives 4.
		int intValue = (int) value;
		if (kind == 0)
		{
			if (value <= zoneLimits[0] | value >= zoneLimits[3])
				return 4;
			if (!(value >= zoneLimits[1]) || !(value <= zoneLimits[2]))
				return value >= zoneLimits[0] ? 2 : 0;
		} else
		{
			if (intValue <= zoneTicks[0])
				return 1;
			if (intValue >= zoneTicks[3])
				return 4;
			if (intValue < zoneTicks[1] || intValue > zoneTicks[2])
				return intValue >= zoneTicks[0] ? 2 : 0;
		}
		return 3;
	}

	private Paint[] getDefaultWheelPaint()
	{
		// One fill paint per zone colour, indexed by the result of zoneFor.
		final Paint[] paints = new Paint[5];

		for (int i = 0; i < 5; i++)
		{
			paints[i] = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
			paints[i].setColor(wheelColorArray[i]);
			paints[i].setStyle(Paint.Style.FILL);
		}
		return paints;
	}

	private Paint[] getDefaultTextMeterPaint()
	{
		// Only slots 0 (left-aligned) and 1 (right-aligned) are filled; drawLabels uses both.
		final Paint[] paints = new Paint[5];

		for (int i = 0; i < 2; i++)
		{
			paints[i] = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
			paints[i].setColor(colorRpm);
			paints[i].setStyle(Paint.Style.FILL);
			paints[i].setStrokeWidth(0.005f);
			paints[i].setTextSize(textSizeMeter);
			paints[i].setTextAlign(i == 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);
		}
		return paints;
	}

	private Paint getDefaultTextRefPaint()
	{
		// Used only to measure label widths in drawMeterNumbers, at a plain size of 20.
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);

		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(textSizeRef);

		paint.setTextAlign(Paint.Align.CENTER);
		return paint;
	}

	private Paint getDefaultGPSPaint()
	{
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setAlpha(240);
		return paint;
	}

	private Paint getDefaultLineZeroPaint()
	{
		// Hairline outline paint for the rectangles drawn by drawPanels.
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(0);
		paint.setDither(true);
		return paint;
	}

	private Paint getDefaultGrayPaint()
	{
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);

		paint.setColor(colorUnit);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(0.005f);
		paint.setTextSize(textSizeSmall);

		paint.setTextAlign(Paint.Align.CENTER);
		paint.setAlpha(40);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		return paint;
	}

	private Paint getDefaultTextTimePaint()
	{
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);

		paint.setColor(colorTime);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(0.005f);

		paint.setTextSize(textSizeTime);

		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		return paint;
	}

	private Paint[] getDefaultTextLocPaint()
	{
		final Paint[] paints = new Paint[2];

		for (int i = 0; i < 2; i++)
		{
			paints[i] = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
			paints[i].setColor(colorLoc);
			paints[i].setStyle(Paint.Style.FILL);
			paints[i].setStrokeWidth(0.005f);
			paints[i].setTextSize(textSizeLoc);
			paints[i].setTextAlign(i == 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);
		}

		return paints;
	}

	private Paint getDefaultTextNeutralPaint()
	{
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);

		paint.setColor(colorNeutral);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(0.005f);
		paint.setTextSize(textSizeSmall);

		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		return paint;
	}

	private Paint getDefaultTextRPMPaint()
	{
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);

		paint.setColor(colorRpm);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(0.005f);

		paint.setTextSize(textSizeRpm);

		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		return paint;
	}

	private Paint getDefaultTextUnitPaint()
	{
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);

		paint.setColor(colorTime);

		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(0.005f);

		paint.setTextSize(textSizeUnit);

		paint.setTextAlign(Paint.Align.CENTER);
		return paint;
	}

	private Paint getDefaultRimPaint()
	{
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(colorRim);
		paint.setAlpha(180);
		paint.setStrokeWidth(0.002f);
		return paint;
	}

	private Paint getDefaultLimiterPaint()
	{
		// Radial gradient centred at (0.5, 0.5) with radius 0.46 in the scaled arc space; below
		// 0.76 of the radius it is transparent, so a filled wedge shows only as a band near the
		// rim. This band is red; the scale paint below uses the same stops in blue.
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		paint.setShader(
			new RadialGradient(0.5f,
				0.5f,
				0.46f,
				new int[]{
					Color.argb(0, 180, 180, 180),
					Color.argb(240, 180, 180, 180),
					Color.argb(8, 252, 18, 30),
					Color.argb(240, 252, 18, 30),
					Color.argb(240, 176, 10, 20),
					Color.argb(240, 120, 120, 120),
					Color.argb(0, 30, 18, 252)},
				new float[]{0.76f, 0.788f, 0.79f, 0.84f, 0.96f, 0.98f, 0.99f},
				Shader.TileMode.MIRROR));
		return paint;
	}

	private Paint getDefaultScalePaint()
	{
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		paint.setShader(
			new RadialGradient(0.5f,
				0.5f,
				0.46f,
				new int[]{
					Color.argb(0, 180, 180, 180),
					Color.argb(240, 180, 180, 180),
					Color.argb(8, 30, 18, 252),
					Color.argb(240, 30, 18, 252),
					Color.argb(240, 20, 10, 176),
					Color.argb(240, 120, 120, 120),
					Color.argb(0, 30, 18, 252)},
				new float[]{0.76f, 0.788f, 0.79f, 0.84f, 0.96f, 0.98f, 0.99f},
				Shader.TileMode.MIRROR));
		return paint;
	}

	private Paint getDefaultRevPaint()
	{
		// Same band layout for the moving rev wedge in layoutType 0, in two alternating tones.
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		paint.setShader(
			new RadialGradient(0.5f,
				0.5f,
				0.46f,
				new int[]{
					Color.argb(0, 40, 132, 228),
					Color.argb(240, 40, 132, 228),
					Color.argb(8, 40, 224, 216),
					Color.argb(240, 40, 224, 216),
					Color.argb(40, 40, 132, 228),
					Color.argb(8, 40, 132, 228),
					Color.argb(240, 40, 224, 216),
					Color.argb(8, 40, 132, 228)},
				new float[]{0.76f, 0.788f, 0.8f, 0.84f, 0.89f, 0.89f, 0.98f, 0.98f},
				Shader.TileMode.MIRROR));
		return paint;
	}

	private Paint createBackgroundPaint(final int color)
	{
		// Horizontal gradients across the unit width; 1 mirrors 0, and 3 mirrors 2 in a darker
		// tone; any other index returns a plain paint.
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		LinearGradient gradient;

		switch (color)
		{
			case 0:
				gradient = new LinearGradient(0, 0, 1f, 0, new int[]{Color.rgb(0, 30, 54), Color.rgb(5, 60, 108)}, new float[]{0.4f, 0.95f}, Shader.TileMode.MIRROR);
				break;
			case 1:
				gradient = new LinearGradient(0, 0, 1f, 0, new int[]{Color.rgb(5, 60, 108), Color.rgb(0, 30, 54)}, new float[]{0.3f, 0.95f}, Shader.TileMode.MIRROR);
				break;
			case 2:
				gradient = new LinearGradient(0, 0, 1f, 0, new int[]{Color.rgb(0, 24, 42), Color.rgb(4, 48, 86)}, new float[]{0.4f, 0.95f}, Shader.TileMode.MIRROR);
				break;
			case 3:
				gradient = new LinearGradient(0, 0, 1f, 0, new int[]{Color.rgb(4, 48, 86), Color.rgb(0, 24, 42)}, new float[]{0.3f, 0.95f}, Shader.TileMode.MIRROR);
				break;
			default:
				return paint;
		}

		paint.setShader(gradient);

		return paint;
	}

	private Paint createArcPaint(final int color)
	{
		// On API level M the stroke width stays 0, a hairline, which makes drawArcTicks and
		// drawLineTicks draw several offset passes.
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		paint.setStyle(Paint.Style.STROKE);

		switch (color)
		{
			case 0:
				paint.setColor(Color.WHITE);

				if (sdkVersion != Build.VERSION_CODES.M) paint.setStrokeWidth(0.004f);

				break;

			case 1:
				paint.setColor(Color.RED);

				if (sdkVersion != Build.VERSION_CODES.M) paint.setStrokeWidth(0.004f);

				break;

			case 2:
				paint.setColor(Color.rgb(36, 192, 254));
				if (sdkVersion != Build.VERSION_CODES.M) paint.setStrokeWidth(0.02f);
				break;
		}

		paint.setAntiAlias(true);
		paint.setDither(true);

		return paint;
	}

	private Paint createMainTextPaint(final int color)
	{
		// Scale number paints: 0 for layoutType 0, 1 for layoutType 1 and 2 for its warning
		// colour, matching paints[layoutType + color] in drawMeterNumbers.
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);

		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(0.005f);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setTextAlign(Paint.Align.CENTER);

		switch (color)
		{
			case 0:
				paint.setColor(colorActive);
				paint.setTextSize(0.06f);
				break;
			case 1:
				paint.setColor(colorActive);
				paint.setTextSize(0.05f);
				break;
			case 2:
				paint.setColor(colorWarn);
				paint.setTextSize(0.05f);
				break;
		}

		return paint;
	}

	private Paint createGearTextPaint(final int color)
	{
		// Gear digit paints: drawNeedles uses 0 or 1 in layoutType 0 and 2 or 3 in layoutType 1,
		// the odd ones dimmed to alpha 40 when gearSelectFlag is false.
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);

		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(0.005f);

		switch (color)
		{
			case 0:
				paint.setColor(colorUnit);
				paint.setTextSize(textSizeSmall);
				break;

			case 1:
				paint.setColor(colorUnit);
				paint.setTextSize(textSizeSmall);
				paint.setAlpha(40);
				break;

			case 2:
				paint.setColor(colorNeutral);
				paint.setTextSize(textSizeSmall);
				break;

			case 3:
				paint.setColor(colorUnit);
				paint.setTextSize(textSizeSmall);
				paint.setAlpha(40);
				break;
		}

		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTypeface(Typeface.DEFAULT_BOLD);

		return paint;
	}

	private Paint createSideTextPaint(final int color)
	{
		// Small text aligned by index: 0 left, 1 right, 2 centre.
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);

		paint.setColor(colorUnit);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(0.005f);
		paint.setTextSize(textSizeSide);

		switch (color)
		{
			case 0:
				paint.setTextAlign(Paint.Align.LEFT);
				break;
			case 1:
				paint.setTextAlign(Paint.Align.RIGHT);
				break;
			case 2:
				paint.setTextAlign(Paint.Align.CENTER);
				break;
		}

		return paint;
	}

	private Paint createUnitTextPaint(final int color)
	{
		// Paints for the three-digit display: 0 and 1 for layoutType 0, 2 and 3 for layoutType 1;
		// the odd ones, at alpha 40, draw unlit leading digits.
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);

		paint.setColor(colorUnit);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(0.005f);

		switch (color)
		{
			case 0:
				paint.setTextSize(textSizeValueLarge);
				break;
			case 1:
				paint.setTextSize(textSizeValueLarge);
				paint.setAlpha(40);
				break;
			case 2:
				paint.setTextSize(textSizeValue);
				break;
			case 3:
				paint.setTextSize(textSizeValue);
				paint.setAlpha(40);
				break;
		}

		paint.setTextAlign(Paint.Align.CENTER);

		paint.setTypeface(Typeface.DEFAULT_BOLD);

		return paint;
	}

	private Paint createSpeedTextPaint(final int color)
	{
		// Readout paints aligned by index: 0 centre, 1 right, 2 left.
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);

		paint.setColor(colorRpm);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(0.005f);

		paint.setTextSize(textSizeWheel);
		paint.setTypeface(Typeface.DEFAULT_BOLD);

		paint.setTextAlign(color == 0 ? Paint.Align.CENTER : (color == 1 ? Paint.Align.RIGHT : Paint.Align.LEFT));

		return paint;
	}

	private Paint createLimiterTextPaint(final int color)
	{
		// Voltage text paints: 0 left-aligned, 1 right-aligned.
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);

		paint.setColor(colorLimiter);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(0.005f);

		paint.setTextSize(textSizeLimiter);
		paint.setTypeface(Typeface.DEFAULT_BOLD);

		paint.setTextAlign(color == 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);

		return paint;
	}

	private Paint createSolidPaint(final int color)
	{
		// Flat bar colours by palette digit; other digits return a paint with no colour set.
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		int c;

		switch (color)
		{
			case 0:
				c = Color.argb(240, 18, 252, 30);
				break;
			case 1:
				c = Color.argb(240, 252, 64, 10);
				break;
			case 2:
				c = Color.argb(240, 18, 30, 252);
				break;
			case 3:
				c = Color.argb(240, 252, 144, 30);
				break;
			default:
				return paint;
		}

		paint.setColor(c);

		return paint;
	}

	private Paint createRpmPaint(final int color)
	{
		// Bar gradients along x in unit space, translucent up to 0.72 and opaque at 0.99, so each
		// bar brightens toward the right; case 4 is a uniform faint white used for empty tracks.
		// In layoutType 1 case 1 starts its fade earlier, at 0.64.
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		LinearGradient grad;

		switch (color)
		{
			case 0:
				grad = new LinearGradient(0, 0, 1f, 0, new int[]{Color.argb(120, 18, 252, 30), Color.argb(240, 18, 252, 30)}, new float[]{0.72f, 0.99f}, Shader.TileMode.MIRROR);
				break;
			case 1:
				grad = new LinearGradient(0, 0, 1f, 0, new int[]{Color.argb(160, 252, 64, 10), Color.argb(240, 252, 64, 10)}, new float[]{layoutType == 1 ? 0.64f : 0.72f, 0.99f}, Shader.TileMode.MIRROR);
				break;
			case 2:
				grad = new LinearGradient(0, 0, 1f, 0, new int[]{Color.argb(120, 18, 30, 252), Color.argb(240, 18, 30, 252)}, new float[]{0.72f, 0.99f}, Shader.TileMode.MIRROR);
				break;
			case 3:
				grad = new LinearGradient(0, 0, 1f, 0, new int[]{Color.argb(120, 252, 144, 30), Color.argb(240, 252, 144, 30)}, new float[]{0.72f, 0.99f}, Shader.TileMode.MIRROR);
				break;
			case 4:
				grad = new LinearGradient(0, 0, 1f, 0, new int[]{Color.argb(40, 255, 255, 255), Color.argb(40, 255, 255, 255)}, new float[]{0.72f, 0.99f}, Shader.TileMode.MIRROR);
				break;
			default:
				return paint;
		}

		paint.setShader(grad);

		return paint;
	}

	public void setFanActive(boolean fan)
	{
		// Only triggers a redraw; drawNeedles draws the lit icon.
		fanActive = fan;
		invalidate();
	}

	public void setFiAndAlt(boolean fi, boolean altFlag)
	{
		// altFlag chooses the fi over the mil icon for the lit overlay, and for the unlit one
		// unless renderFace replaces it from maker flags.
		this.fiActive = fi;
		this.altFlag = altFlag;
		invalidate();
	}

	public void setSpeed(int speedValue, float targetSpeed)
	{
		// Outside the side view the speed scale is rebuilt: a maximum of 180 gives 18 major ticks,
		// and targetSpeed moves the limiter. The face is re-rendered because the scale and its
		// numbers are part of it.
		if (!alternateLayout)
		{
			this.speedValue = speedValue;
			this.needleMax[0] = this.speedValue;
			this.majorTicks[0] = speedValue / 10;
			this.tickLimits[0] = speedValue;
			this.targetSpeed = targetSpeed;
		}
		computeAngles();
		renderFace();
		invalidate();
	}

	public void setGear(int value, boolean select, boolean show)
	{
		// warningFlag needs both arguments; displayValue changes only when select is true, and a
		// change of show rebuilds the face since the GPS icon is part of it.
		warningFlag = select & show;

		if (select) displayValue = value;
		if (gpsActive != show)
		{
			gpsActive = show;
			renderFace();
		}

		invalidate();
	}

	public void setLapTimer(boolean flag, float value)
	{
		// Negative values keep the previous time. There is no invalidate here, so the timer shows
		// at the next redraw.
		showLapTimer = flag && layoutType == 1 && !alternateLayout;
		if (value >= 0) elapsedTime = value;
	}

	public void setNeedlesActive(boolean fi, boolean ml) // Start animation
	{
		for (int i = 0; i < needleCount; i++)
		{
			// Start-up sweep: each target goes to its maximum (the speed needle's times 100
			// outside the side view) or to 0, and returnToZero makes onDraw animate with
			// fastDamping. With a 120 scale the speed target is 12000.
			targetValues[i] = fi ? needleMax[i] * (i == 0 & !alternateLayout ? 100 : 1) : 0f;
			needleInitialized[i] = true;
		}
		returnToZero = true;

		// Placeholder reading of 186 in miles mode or 299 otherwise while either flag is set.
		displayValue = ml | fi ? (mileMode > 0 ? 186 : 299) : 0;

		neutralGear = !alternateLayout & fi;
		gearSelectFlag = fi;

		gearIndex = 0;

		fiActive = !alternateLayout & fi;
		fanActive = !alternateLayout & fi;
		closeLoopActive = !alternateLayout & fi;
		adaptedActive = !alternateLayout & fi;
		powerActive = AppGlobals.hasPowerIcon & fi & !alternateLayout;
		// Placeholder voltage text, shown only outside the side view.
		voltText = fi & !alternateLayout ? "14.5 v" : "--.- v";

		invalidate();
	}

	public void setNeedleValue(float value, int channel, boolean lapFlag) // Set current value
	{
		// Outside the side view the speed needle takes values in hundredths of a scale unit.
		// Values below the lower bound clamp to it; values whose scaled form exceeds the upper
		// bound clamp to that bound times 100, so on a 120 scale 15000 becomes 12000. In
		// Fahrenheit, bar 3 on channel 3 clamps -20 up to -13.
		int mul = !alternateLayout && channel == 0 ? 100 : 1;

		if (value < tickOffsets[channel])
			targetValues[channel] = tickOffsets[channel];
		else if (value / mul > tickLimits[channel])
			targetValues[channel] = tickLimits[channel] * mul;
		else
			targetValues[channel] = value;

		needleInitialized[channel] = true;
		// lapFlag also keeps onDraw animating.
		this.lapFlag = lapFlag;
		// A live value ends the start-up sweep, so animation returns to the normal damping.
		returnToZero = false;
		invalidate();
	}

	@Override
	protected void onDraw(final Canvas canvas)
	{
		// The face is blitted in pixel coordinates and the scale applied afterwards, so
		// drawNeedles works in the same unit space as the face.
		if (drawFaceBitmap(canvas))
		{
			canvas.scale(getWidth(), getHeight());
			drawNeedles(canvas);

			// currentValues change only in animateNeedles, so bars and the speed indicator follow
			// new targets only while this condition holds; readouts in layoutType 0 and 1 print
			// targetValues directly.
			if ((drawMode == 1 | drawMode == 2) && (MainActivity.offlineMode | returnToZero | lapFlag)) animateNeedles();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(measureSize(widthMode, widthSize), measureSize(heightMode, heightSize));
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state)
	{
		// Expects the Bundle built by onSaveInstanceState; any other Parcelable fails the cast.
		// The restored arrays replace the current ones with their saved lengths.
		Bundle bundle = (Bundle) state;
		super.onRestoreInstanceState(bundle.getParcelable("superState"));
		needleInitialized = bundle.getBooleanArray("needleInitialized");
		needleVelocities = bundle.getFloatArray("needleVelocity");
		needleAccelerations = bundle.getFloatArray("needleAcceleration");
		lastMovedTimes = bundle.getLongArray("needleLastMoved");
		currentValues = bundle.getFloatArray("currentValue");
		targetValues = bundle.getFloatArray("targetValue");
	}

	@Override
	protected Parcelable onSaveInstanceState()
	{
		Parcelable superState = super.onSaveInstanceState();
		Bundle bundle = new Bundle();
		// Saves only the animation state; ranges and paints are rebuilt by setupNeedles from the
		// constructor.
		bundle.putParcelable("superState", superState);
		bundle.putBooleanArray("needleInitialized", needleInitialized);
		bundle.putFloatArray("needleVelocity", needleVelocities);
		bundle.putFloatArray("needleAcceleration", needleAccelerations);
		bundle.putLongArray("needleLastMoved", lastMovedTimes);
		bundle.putFloatArray("currentValue", currentValues);
		bundle.putFloatArray("targetValue", targetValues);
		return bundle;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		// The face is first built here, since the constructor ran at size 0, and rebuilt at every
		// resize.
		renderFace();
	}

	public void setInterface(String[] codes)
	{
		// Fewer than five codes leave the configuration unchanged. The first four overwrite the
		// digit strings for scale, unit, name and palette; the fifth selects the side view
		// whenever it differs from the one value tested here.
		if (codes.length < 5) return;

		layoutType = MainActivity.dashStyle == 2 ? 1 : 0;
		scaleCodes = replaceChars(scaleCodes, codes[0]);
		unitCodes = replaceChars(unitCodes, codes[1]);
		formatCodes = replaceChars(formatCodes, codes[2]);
		paletteCodes = replaceChars(paletteCodes, codes[3]);
		alternateLayout = !codes[4].equals("3711");
		// setupNeedles then rebuilds arrays, paints and face with the new settings.
		limitValue = MainActivity.redLine;
		setupNeedles();
	}

	public void setMileMode(int mode)
	{
		// The distance unit label is part of the face, so renderFace is needed.
		mileMode = mode;

		renderFace();
		invalidate();
	}

	public void setVoltValue(String value)
	{
		// An empty value shows the "--.- v" placeholder.
		voltText = (!value.equals("") ? value + " v" : "--.- v");
		invalidate();
	}

	@SuppressLint("DefaultLocale")
	private void drawNeedles(final Canvas canvas)
	{
		// In offline mode, zero readings in the side view are shown with dashes.
		boolean neg = MainActivity.offlineMode;

		if (alternateLayout) // SIDE VIEW
		{
			for (int primaryIndex = 0; primaryIndex < targetValues.length; primaryIndex++)
			{
				// A negative target shows 0; otherwise the animated value is printed, floored at
				// 0.
				float val = targetValues[primaryIndex] < 0 ? 0 : currentValues[primaryIndex];

				if (val < 0) val = 0;

				if (!needleInitialized[primaryIndex]) continue;

				// Clamps currentValues in place, so drawing also limits the animation state to the
				// maximum.
				if (currentValues[primaryIndex] > needleMax[primaryIndex]) currentValues[primaryIndex] = needleMax[primaryIndex];

				String scaleValue = String.format(needleFormats[primaryIndex], val);
				// Bars 0 and 1 use pressure zones, bars 2 and 3 temperature zones.
				int color = zoneFor(currentValues[primaryIndex], primaryIndex / 2);
				float rectWidth = needleRects[primaryIndex].right - needleRects[primaryIndex].left - 0.002f;

				// Fraction of the range filled: with a range of 0 to 100 and a value of 25 the bar
				// covers a quarter of the rectangle width; values below the minimum give an empty
				// bar, and the 0.002 inset applies only to a non-empty one.
				float fraction = Math.max((currentValues[primaryIndex] - needleMin[primaryIndex]) / (needleMax[primaryIndex] - needleMin[primaryIndex]), 0f);
				float head = (fraction > 0.0f ? 0.002f : 0);

				canvas.drawRect(
					needleRects[primaryIndex].left + head, needleRects[primaryIndex].top + 0.001f,
					needleRects[primaryIndex].left + rectWidth * fraction, needleRects[primaryIndex].top + 0.05f, wheelPaints[color]);

				// For example "0.0" becomes "-.-".
				if (neg && val == 0) scaleValue = scaleValue.replace("0", "-");

				int labelIndex = primaryIndex + 4;

				// The readout goes in the box four slots later.
				drawText(scaleValue, (needleRects[labelIndex].right + needleRects[labelIndex].left) / 2f,
					needleRects[labelIndex].bottom - 0.018f, 0.9f / aspectRatio, canvas, labelPaints[0]);
			}
			return;
		} else if (layoutType == 0)
		{
			if (needleInitialized[0])
			{
				float sweepAngle = 90f - startAngle;

				canvas.save();

				canvas.scale(1.4f / aspectRatio, 1.4f);

				// The stored value is divided by 100 back into scale units before it becomes an
				// angle.
				float endAngle = angleFor(currentValues[0] / 100);

				// Same filled-wedge technique as drawScale, with the rev paint.
				canvas.drawArc(arcRect, startAngle - sweepAngle / 4f + 90f, 90f + (endAngle % 180f + sweepAngle * 1.5f), true, revPaint);

				canvas.restore();

				// With the GPS icon lit and no warning or start-up sweep, "---" replaces the three
				// digits.
				boolean dotFlag = gpsActive & !warningFlag & !returnToZero;

				String number;
				float gearScale, x, y;
				Paint paint;

				if (dotFlag)
				{
					x = gaugeRect.left;
					y = gaugeRect.top + 0.01f;
					gearScale = 1.2f / aspectRatio;
					paint = digitPaints[1];
					number = "---";
				} else
				{
					// Digits are drawn one by one from the right; a leading digit uses the dimmed
					// paint when it is 0, so 57 lights 5 and 7 and dims the hundreds digit.
					drawText(String.valueOf(displayValue % 10), gaugeRect.left + 0.156f / aspectRatio, gaugeRect.top + 0.025f, 1f / aspectRatio, canvas, digitPaints[0]);
					drawText(String.valueOf(displayValue % 100 / 10), gaugeRect.left, gaugeRect.top + 0.025f, 1f / aspectRatio, canvas, digitPaints[displayValue > 9 ? 0 : 1]);

					number = String.valueOf(displayValue / 100);
					x = gaugeRect.left - 0.156f / aspectRatio;
					y = gaugeRect.top + 0.025f;
					gearScale = 1f / aspectRatio;
					paint = digitPaints[displayValue > 99 ? 0 : 1];
				}

				drawText(number, x, y, gearScale, canvas, paint);

				// Prints the stored target of needle 0, without the division by 100 used for the
				// angle.
				number = String.format("%1.0f", targetValues[0]);

				drawText(number, gaugeRect.left, gaugeRect.top - 0.320f, 1f / aspectRatio, canvas, rpmTextPaint);

				if (voltText != null) drawText(voltText, 0.47f / aspectRatio + gaugeRect.left, 0.12f, 0.90f / aspectRatio, canvas, unitTextPaints[0]);
			}

			// Bars 1 to 3 fill the tracks drawn by drawPanels, using barLeft and barWidth from the
			// last renderFace.
			for (int primaryIndex = 1; primaryIndex < targetValues.length; primaryIndex++)
			{
				if (!needleInitialized[primaryIndex]) continue;
				if (currentValues[primaryIndex] > needleMax[primaryIndex]) currentValues[primaryIndex] = needleMax[primaryIndex];

				String scaleValue = String.format(needleFormats[primaryIndex], targetValues[primaryIndex]);

				float fraction = Math.max((currentValues[primaryIndex] - needleMin[primaryIndex]) / (needleMax[primaryIndex] - needleMin[primaryIndex]), 0f);

				canvas.drawRect(
					needleRects[0].left + 0.04f / aspectRatio, primaryIndex * 0.246f - 0.1f,
					barLeft + barWidth * fraction, primaryIndex * 0.246f - 0.004f, needlePaints[primaryIndex]);

				drawText(scaleValue, labelCenterX, primaryIndex * 0.246f - 0.020f, 1f / aspectRatio, canvas, labelPaints[0]);
			}

			// Neutral shows N; otherwise the gear number, dimmed when gearSelectFlag is false.
			if (neutralGear)
			{
				drawText("N", gaugeRect.left - 0.54f / aspectRatio, 0.22f, 0.9f / aspectRatio, canvas, neutralTextPaint);
			} else
			{
				drawText(String.valueOf(gearIndex), gaugeRect.left - 0.54f / aspectRatio, 0.22f, 1.1f / aspectRatio, canvas, gearPaints[gearSelectFlag ? 0 : 1]);
			}
		} else
		{
			if (needleInitialized[0])
			{
				canvas.save();

				canvas.scale(0.7f, 1.4f);

				float endAngle = angleFor(currentValues[0] / 100);

				// The indicator runs along the narrow arc over the lower half of the scale: the
				// sweep grows from 0 at -90 degrees to 90 at the midpoint, where endAngle reaches
				// 0.
				drawArcTicks(canvas, true, startAngle + 90f, Math.min(0f, endAngle) % 180f + 90f, arcPaints[2]);

				// Past the midpoint it continues as a straight line from centerX, its length given
				// by arcLength.
				if (endAngle >= 0)
				{
					float mLine = centerX + arcLength(currentValues[0] / 100, false);
					drawLineTicks(canvas, true, centerX, mLine, arcPaints[2]);
				}

				canvas.restore();

				boolean dotFlag = gpsActive & !warningFlag & !returnToZero;

				String number;
				float gearScale, x, y;
				Paint paint;

				if (dotFlag)
				{
					x = 0.5f;
					y = gaugeRect.top - 0.255f;
					gearScale = 1.2f / aspectRatio;
					paint = digitPaints[3];
					number = "---";
				} else
				{
					drawText(String.valueOf(displayValue % 10), 0.18f / aspectRatio + 0.5f, gaugeRect.top - 0.24f, 1f / aspectRatio, canvas, digitPaints[2]);
					drawText(String.valueOf(displayValue % 100 / 10), 0.5f, gaugeRect.top - 0.24f, 1f / aspectRatio, canvas, digitPaints[displayValue > 9 ? 2 : 3]);

					number = String.valueOf(displayValue / 100);
					x = 0.5f - 0.18f / aspectRatio;
					y = gaugeRect.top - 0.24f;
					gearScale = 1f / aspectRatio;
					paint = digitPaints[displayValue > 99 ? 2 : 3];
				}

				drawText(number, x, y, gearScale, canvas, paint);

				// Speed readout in slot 0, right-aligned near its edge.
				number = String.format("%1.0f", targetValues[0]);

				drawText(number, needleRects[0].right - 0.032f / aspectRatio, needleRects[0].bottom - 0.018f, 0.90f / aspectRatio, canvas, labelPaints[1]);

				if (voltText != null)
					drawText(voltText, needleRects[4].right - 0.032f / aspectRatio, needleRects[4].bottom - 0.018f, 0.90f / aspectRatio, canvas, unitTextPaints[1]);
			}

			// Thin bars, 0.007 high, across the slot width less a 0.002 margin, scaled by the
			// filled fraction.
			for (int primaryIndex = 1; primaryIndex < targetValues.length; primaryIndex++)
			{
				if (!needleInitialized[primaryIndex]) continue;

				if (currentValues[primaryIndex] > needleMax[primaryIndex]) currentValues[primaryIndex] = needleMax[primaryIndex];

				String scaleValue = String.format(needleFormats[primaryIndex], targetValues[primaryIndex]);
				float rectWidth = needleRects[primaryIndex].right - needleRects[primaryIndex].left - 0.002f;

				float fraction = Math.max((currentValues[primaryIndex] - needleMin[primaryIndex]) / (needleMax[primaryIndex] - needleMin[primaryIndex]), 0f);
				float head = (fraction > 0.0f ? 0.002f : 0);

				canvas.drawRect(
					needleRects[primaryIndex].left + head, needleRects[primaryIndex].top + 0.001f,
					needleRects[primaryIndex].left + rectWidth * fraction, needleRects[primaryIndex].top + 0.008f, needlePaints[primaryIndex]);

				drawText(scaleValue, (needleRects[primaryIndex].right + needleRects[primaryIndex].left) / 2f, needleRects[primaryIndex].bottom - 0.018f, 0.9f / aspectRatio, canvas, labelPaints[0]);
			}

			// Only set for layoutType 1 outside the side view, as setLapTimer ensures.
			if (showLapTimer) drawElapsed(canvas, elapsedTime);

			if (neutralGear)
			{
				drawText("N", 0.088f / aspectRatio + sideRect.left, sideRect.bottom - 0.03f, 0.9f / aspectRatio, canvas, neutralTextPaint);
			} else
			{
				drawText(String.valueOf(gearIndex), 0.088f / aspectRatio + sideRect.left, sideRect.bottom - 0.03f, 1.1f / aspectRatio, canvas, gearPaints[gearSelectFlag ? 2 : 3]);
			}
		}

		// Lit icons are drawn over the unlit ones in the face, only when their rectangle and
		// bitmap exist; the side view returns before reaching here.
		boolean fiFlag = fiActive & fiRect != null & fiOnBitmap != null & milOnBitmap != null;
		if (fiFlag) canvas.drawBitmap(altFlag ? fiOnBitmap : milOnBitmap, null, fiRect, null);

		boolean fanFlag = fanActive & fanRect != null & fanOnBitmap != null;
		if (fanFlag) canvas.drawBitmap(fanOnBitmap, null, fanRect, null);

		boolean closeLoopFlag = closeLoopActive & closeLoopRect != null & closeLoopOnBitmap != null;
		if (closeLoopFlag) canvas.drawBitmap(closeLoopOnBitmap, null, closeLoopRect, null);

		boolean adaptedFlag = adaptedActive & adaptedRect != null & adaptedOnBitmap != null;
		if (adaptedFlag) canvas.drawBitmap(adaptedOnBitmap, null, adaptedRect, null);

		// The power icon is drawn in rpmRect, not in powerRect, which holds the logo.
		boolean powerFlag = powerActive & rpmRect != null & powerBitmap != null;
		if (powerFlag) canvas.drawBitmap(powerBitmap, null, rpmRect, null);
	}
}

/*
 * Draws a round dashboard gauge as an Android View in one of two forms: a single needle scale with
 * a digital screen, warning lamps and a limiter arc, or several coloured bar arcs with numeric
 * readouts. setInterface decodes a layout code, and applyLayout fills the per-scale arrays from
 * the static default tables, builds the paints, and has rebuildFaceCache render the rim, face,
 * logo, ticks and labels once into an offscreen bitmap. onDraw blits that bitmap, scales the
 * canvas so the shorter view side spans 0..1, and draws the moving parts over it. Public setters
 * change targets and flags and call invalidate. In needle modes 1 and 2, onDraw runs
 * animateNeedles, which steps current values towards targets with a spring model and invalidates
 * again until every scale settles.
 */
package com.ixtario;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

/**
 * All per-scale arrays are sized by needleCount in allocateArrays; index 0 is the first scale, and
 * in the needle layout it is the only one.
 */
public class GaugeRpm extends View {

    // Scale defaults, indexed by layout
    private final static float[] minDefaults    = {   0f,   0f,   0f,  0f, 30f };
    /**
     * Each table has five slots; applyLayout reads them at layoutIndices[i] + i, so the second
     * scale reads one slot past its own digit. In the needle layout, scale 0 takes its maximum,
     * tick count and high value from speedValue instead.
     */
    private final static float[] maxDefaults    = { 120f,   4f, 100f, 60f, 210f };
    /**
     * Indexed by layoutIndices[0]; for several arcs, setInterface centres the whole group on this
     * angle.
     */
    private final static float[] startAngles    = {  64f, 270f, 180f, 270f, 180f };
    /**
     * Indexed by layout % 10: degrees left between consecutive arcs, also rotated past between
     * tick groups and label groups.
     */
    private final static float[] groupGaps      = {  60f,  35f,  20f,  35f,  20f };
    /**
     * Indexed by layout % 10: degrees covered by each bar arc.
     */
    private final static float[] sweepDefaults  = { 120f, 145f,  70f, 145f,  70f };
    /**
     * Major divisions per scale; each is split into subdivisions sub ticks when drawing.
     */
    private final static int[] tickDivisions    = {  12,    4,    5,    3,   6 };
    /**
     * Targets when the engine is inactive, and the lower clamp in setNeedleTarget.
     */
    private final static int[] lowDefaults      = {   0,   -1,   -1,   -1,   -1 };
    /**
     * Targets when the engine is active, and the upper clamp in setNeedleTarget.
     */
    private final static int[] highDefaults     = { 120,    4,   99,   60,  210 };
    /**
     * Colour of the tick marks and tick labels.
     */
    private final static int faceColorDefault   = Color.rgb(0xFA, 0xFA, 0xFA);
    /**
     * One colour per zone index returned by zoneIndex: slot 0 when no zone applies, 1 to 4 for the
     * zones.
     */
    private final static int[] wheelColors      = { Color.WHITE, Color.rgb( 20,  54, 255),
                                                    Color.rgb(236, 236,   4), Color.rgb(  3, 255,   0),
                                                    Color.rgb(255,   3,   0) };

    // Colour zone limits: pressure in bar, temperature in °C
    private final static float[] defaultZoneLimits = { 2.1f, 2.4f, 3.2f, 3.5f };
    /**
     * Temperature zone bounds in °C; applyLayout converts them to °F when that unit is selected.
     */
    private final static int[] defaultZoneTicks  = {   35,   45,   75,   85 };

    /**
     * String.format patterns for the bar readouts, indexed by table slot like the other defaults.
     */
    private final static String[] valueFormats  = {   "1.0f",   "%1.2f",  "%02.0f",  "%04.1f",  "%02.0f" };
    /**
     * Unit text per slot; drawStaticFace prints the two labels of a two-scale layout above and
     * below the arcs.
     */
    private final static String[] unitStrings   = { " ",          "Bar",    "\u00b0C",  "PSI",     "\u00b0F" };

    /**
     * Unit square 0..1 that the dial fills after the canvas is scaled by the shorter view side.
     */
    private RectF faceRect;
    /**
     * faceRect shrunk by rimInset on every side; holds the limiter arc, bar arcs and the outer end
     * of the ticks.
     */
    private RectF arcRect;

    /**
     * Lamp and logo rectangles in unit coordinates; bitmaps are stretched to fill them.
     */
    private RectF neutralRect;
    private RectF milRect;
    private RectF fanRect;
    private RectF powerRect;
    private RectF logoRect;
    /**
     * Digital screen of the needle layout; the speed, target and unit texts are placed as offsets
     * from its right and bottom edges.
     */
    private RectF screenRect;
    /**
     * 0.004 inside screenRect and filled with the face paint, so only a thin grey border of
     * screenMeterPaint stays visible.
     */
    private RectF screenInnerRect;

    /**
     * Readout positions for the bar layout; drawBarGauges uses only left and bottom as the text
     * anchor.
     */
    private RectF[] valueRects;

    private RectF gpsRect;
    private Bitmap gpsBitmap;

    /**
     * Cache of everything static; null until the view has a nonzero size, and while it is null
     * onDraw draws nothing at all.
     */
    private Bitmap faceBitmap;

    private Paint bitmapPaint;

    private Paint tickPaint;
    /**
     * The needle is two halves in different reds; setNeedleShadowPosition gives only one half a
     * shadow at a time.
     */
    private Paint needleLeftPaint;
    private Paint needleRightPaint;
    private Paint rimPaint;
    private Paint screenMeterPaint;
    private Paint speedTextPaint;
    private Paint unitTextPaint;
    private Paint infoTextPaint;
    private Paint meterTextPaint;
    private Paint refTextPaint;
    private Paint locationTextPaint;
    private Paint valueTextPaint;
    private Paint gpsPaint;

    private Paint facePaint;
    /**
     * Red ring drawn from the limiter start to the end of the needle scale.
     */
    private Paint limiterPaint;

    /**
     * Per-scale paint for the bar arcs, built by createIndicatorPaint.
     */
    private Paint[] arcPaints;
    private Paint[] facePaints;
    /**
     * Readout paints indexed by the zone index from zoneIndex.
     */
    private Paint[] valueTextPaints;

    /**
     * Needle halves in unit coordinates pointing straight up from the centre (0.5, 0.5); drawing
     * rotates the canvas rather than the path.
     */
    private Path needlePathLeft;
    private Path needlePathRight;

    /**
     * Decoded in rebuildFaceCache only for the needle layout; they stay null otherwise, and every
     * lamp draw checks for null first.
     */
    private Bitmap fiOnBitmap;
    private Bitmap milOnBitmap;
    private Bitmap neutralBitmap;
    private Bitmap fanOnBitmap;
    private Bitmap powerBitmap;

    // Draw the FI lamp instead of the MIL lamp
    private boolean useAlternateIndicator;

    // Colour zone limits: pressure for the first arc, temperature for the second
    private int[] zoneTicks;
    /**
     * Four ascending bounds for the first arc's readout colour; scaled by 14.5 when the first
     * scale shows PSI.
     */
    private float[] zoneLimits;

    /**
     * 0 selects the km/h label, 1 the mph label, any other value no label; above 0 also changes
     * the test value set by setTargetsActive.
     */
    public int mileMode;

    // Value covered by one sub tick
    private float[] subStepValues;

    /**
     * Degrees between neighbouring sub ticks per scale, computed in computeTickSteps.
     */
    private float[] degreesPerSubTick;

    // Spring factors of the needle animation
    private int stiffness;
    /**
     * Spring factor used while animating is true; stiffness is used otherwise.
     */
    private int damping;

    // Build.VERSION.SDK_INT.
    private int sdkVersion;

    // Param colors
    private int faceColor;
    /**
     * Colours for the five readout paints, taken from wheelColors.
     */
    private int[] wheelTextColors;
    private int unitColor;
    private int textColor;
    private int infoColor;
    private int locationColor;

    // Param sizes
    private float speedTextSize;
    private float meterTextSize;
    private float valueTextSize;
    private float infoTextSize;
    private float locationTextSize;
    private float refTextSize;
    private float wheelTextSize;
    /**
     * Text size of refTextPaint; drawValueLabels divides measured widths by it to convert them to
     * tickPaint's unit size.
     */
    private float referenceTextHeight;

    // Limiter start and scale maximum
    private float targetSpeed = 120f;
    /**
     * Scale maximum of the needle layout; setMaxValue replaces it.
     */
    private float speedValue  = 120f;

    // Speed shown on the screen
    public int displayValue = 0;
    // Test-screen settings: needle and scale shown, rpm range, shift marker
    public boolean showNeedle, showScale, markerEnabled = true;
    public int range;

    /**
     * When true, the GPS icon is drawn and a missing reading shows as "---".
     */
    private boolean speedDisplayOn = false;

    // Whether a speed reading is available
    private boolean speedAvailable = false;

    // On|off
    public boolean fanOn     = false;
    /**
     * Lamp flags read by drawNeedlesAndScreens; each lamp needs its bitmap loaded as well.
     */
    public boolean milOn     = false;
    public boolean neutralOn = false;
    public boolean powerOn   = false;

    // Number of scales: 1 for the needle gauge, more for the bar arcs
    private int needleCount = 1;

    // Needle gauge instead of bar arcs
    private boolean needleLayout = true;
    /**
     * True during the sweep started by setTargetsActive; it selects damping as the spring factor
     * and suppresses the "---" placeholder.
     */
    boolean animating;

    // Keeps the animation running after a new target
    private boolean pendingRedraw;

    /**
     * Per-scale range, zero-value angle, tick count, clamp limits, readout format, unit text and
     * major step, all filled by applyLayout.
     */
    private float[] rangeMin;
    private float[] rangeMax;
    private float[] needleAngles;
    private int[] tickCounts;
    private int[] lowValues;
    private int[] highValues;
    private String[] valueFormatsByNeedle;
    private String[] unitLabels;
    private float[] tickValueSteps;

    /**
     * Angle, in degrees, that positions the scales around the dial; set by setInterface.
     */
    private float angleOffset;
    private float groupGap;
    private float sweepAngle;
    /**
     * Canvas rotation of the first tick, (angleOffset + 180) mod 360.
     */
    private float ticksRotation;
    /**
     * Sub ticks per major division.
     */
    private int subdivisions;
    /**
     * Decimal digits of the layout code, one per scale, used to pick table slots.
     */
    private int[] layoutIndices;
    /**
     * Copied from MainActivity in applyLayout; only modes 1 and 2 animate.
     */
    private int needleMode;

    /**
     * For the single needle scale, targets and current values are held at 100 times scale units;
     * bar scales use scale units directly.
     */
    private float[] targetValues;
    private float[] currentValues;
    private float[] needleVelocities;
    private float[] needleAccelerations;
    /**
     * Time of the last animation step per scale, or -1 while the needle is at rest.
     */
    private long[] needleLastMoved;
    /**
     * A scale is drawn only once this is true.
     */
    private boolean[] needleInitialized;

    /**
     * Half width of the needle at its base, in unit coordinates.
     */
    private float needleWidth;
    private float needleLength;
    /**
     * Gap between the face edge and arcRect, in unit coordinates.
     */
    private float rimInset;

    private boolean hasRim;

    /**
     * Width divided by height; every text is drawn with horizontal scale 1 / aspectRatio.
     */
    private float aspectRatio;

    private String rpmLabel;
    private String kphLabel;
    private String mphLabel;
    private String rpmShortLabel;

    /**
     * Static, so every construction overwrites them for all instances.
     */
    private static String pressureLabel;
    private static String temperatureLabel;
    private static String rearLabel;

    /**
     * Set from the constructing context and used to report a failed bitmap allocation.
     */
    @SuppressLint("StaticFieldLeak")
    static MainActivity mainActivity;

    /**
     * The context must be a MainActivity, or the cast throws ClassCastException after the view is
     * already built.
     */
    public GaugeRpm(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        mainActivity =(MainActivity) context;
    }

    /**
     * initDefaults must come before init, because initRects reads rimInset and the paints read the
     * default colours and sizes.
     */
    public GaugeRpm(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDefaults(context);
        init();
    }

    /**
     * Each half runs from the hub below the centre, out to its side at the centre line, then to a
     * point just beside the tip and to the tip itself; with needleLength .40, the tip sits at y =
     * 0.5 - 0.40 - 0.008 = 0.092.
     */
    private void buildNeedlePaths() {
        needlePathLeft = new Path();
        needlePathLeft.moveTo(.5f, .52f);
        needlePathLeft.lineTo(.5f - needleWidth, .5f);
        needlePathLeft.lineTo(.5f - .008f, .5f - needleLength);
        needlePathLeft.lineTo(.5f, .5f - needleLength - .008f);
        needlePathLeft.lineTo(.5f, .548f);

        needlePathRight = new Path();
        needlePathRight.moveTo(.5f, .52f);
        needlePathRight.lineTo(.5f + needleWidth, .5f);
        needlePathRight.lineTo(.5f + .008f, .5f - needleLength);
        needlePathRight.lineTo(.5f, .5f - needleLength - .008f);
        needlePathRight.lineTo(.5f, .528f);
    }

    /**
     * Stroke width and text size are in unit coordinates; text goes through drawScaledText, which
     * enlarges it.
     */
    private void initTickPaint() {
        tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        tickPaint.setColor(faceColor);
        tickPaint.setStyle(Paint.Style.FILL);
        tickPaint.setStrokeWidth(.005f);
        tickPaint.setTextSize(.045f);
        tickPaint.setTypeface(Typeface.SANS_SERIF);
        tickPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * The cast truncates toward zero; the result is only used to measure label width.
     */
    @SuppressLint("DefaultLocale")
    private String formatWhole(float value) {
        return String.format("%d", (int) (value));
    }

    /**
     * EXACTLY and AT_MOST take the parent's size as given; UNSPECIFIED falls back to 300 pixels.
     */
    private int resolveDimension(int mode, int requestedSize) {
        if (mode == MeasureSpec.EXACTLY || mode == MeasureSpec.AT_MOST) {
            return requestedSize;
        }
        return 300;
    }

    // Moves the needles towards their targets with a simple spring model, last needle first.
    private void animateNeedles() {
        float elapsedSeconds;
        float direction;
        int index;
        boolean redraw = false;

        for (index = needleCount - 1; index >= 0; index--) {

            // Scales within one thousandth of their range maximum of the target are left alone; a
            // maximum of 120 gives a tolerance of 0.12.
            if (!(Math.abs(currentValues[index] - targetValues[index]) > (rangeMax[index] / 1000f))) {
                continue;
            }
            // A resting scale has no timestamp, so its first pass only records the time and
            // recurses; the recursive pass then finds the stamp and steps with almost no elapsed
            // time.
            if (-1 != needleLastMoved[index]) {
                elapsedSeconds = (System.currentTimeMillis() - needleLastMoved[index]) / 1000f;
                // Sign of the velocity before this step, used to detect when the needle reaches or
                // passes its target.
                direction = Math.signum(needleVelocities[index]);

                if (Math.abs(needleVelocities[index]) < 90) {
                    needleAccelerations[index] = (animating ? damping : stiffness) *
                            (targetValues[index] - currentValues[index]);
                } else {
                    needleAccelerations[index] = 0;
                }

                // Update position and velocity
                needleAccelerations[index] = (animating ? damping : stiffness)
                        *(targetValues[index] - currentValues[index]);

                // Explicit Euler step: the position moves with the old velocity, then the velocity
                // takes the acceleration. From rest at 0 toward 100 with factor 10 over 0.016 s,
                // the acceleration is 1000, the position stays 0 and the velocity becomes 16.
                currentValues[index] += needleVelocities[index] * elapsedSeconds;
                needleVelocities[index] += needleAccelerations[index] * elapsedSeconds;
                // Snaps to the target once the needle has reached or crossed it in its direction
                // of travel; with zero velocity both sides are 0, so the first step never snaps.
                if ((targetValues[index] - currentValues[index]) * direction < direction * .01f) {
                    currentValues[index] = targetValues[index];
                    needleVelocities[index] = 0;
                    needleAccelerations[index] = 0;
                    needleLastMoved[index] = -1L;
                } else {
                    needleLastMoved[index] = System.currentTimeMillis();
                }
                // The power-on sweep ends once needle 0 has come back to rest at zero.
                if (animating && index == 0 && 0 == currentValues[0] && needleLastMoved[0] < 0) {
                    animating = false;
                }
                redraw = true;
            } else {
                needleLastMoved[index] = System.currentTimeMillis();
                animateNeedles();
            }
        }
        // Invalidating makes onDraw run again, which calls this method for the next step.
        if (redraw) {
            invalidate();
        }
    }

    // ---------- Drawing helpers ----------

    private boolean drawCachedFace(Canvas canvas) {
        boolean result = false;
        // Returns false while the cache is missing, and onDraw then skips the needles and readouts
        // too.
        if (null != faceBitmap) {
            canvas.drawBitmap(faceBitmap, 0, 0, bitmapPaint);
            result = true;
        }
        return result;
    }

    /**
     * Paints the face disc; in the needle layout it adds the screen frame, otherwise for two
     * scales the captions and unit labels at fixed heights.
     */
    private void drawStaticFace(Canvas canvas) {
        canvas.drawOval(faceRect, facePaint);
        if (needleLayout) {
            canvas.drawRoundRect(screenRect, .025f, .025f, screenMeterPaint);
            canvas.drawRoundRect(screenInnerRect, .025f, .025f, facePaint);
        } else {
            if ( 2 == unitLabels.length) {
                drawScaledText(pressureLabel, .5f, .392f, 1 / aspectRatio, canvas, infoTextPaint);
                drawScaledText(temperatureLabel, .5f, .626f, 1 / aspectRatio, canvas, infoTextPaint);
                drawScaledText(rearLabel, .5f, .520f, 1 / aspectRatio, canvas, locationTextPaint);
                drawScaledText(unitLabels[0], .5f, .182f, 1 / aspectRatio, canvas, infoTextPaint);
                drawScaledText(unitLabels[1], .5f, .836f, 1 / aspectRatio, canvas, infoTextPaint);
            }
        }
        // Marks scale 0 drawable as soon as the face exists, so the needle appears before any
        // target arrives.
        needleInitialized[0] = true;
    }

    /**
     * Frees the old bitmap first; on a zero-sized view it returns with faceBitmap null, and
     * onSizeChanged calls it again once a size exists.
     */
    private void rebuildFaceCache() {
        int width, height;

        if (null != faceBitmap) {
            faceBitmap.recycle();
            faceBitmap = null;
        }
        try {
            width = getWidth();
            height = getHeight();
            if (width * height == 0) {
                return;
            }
            // Kept for drawScaledText, which runs during both the cache build and onDraw.
            aspectRatio =(float) width / height;

            faceBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas faceCanvas = new Canvas(faceBitmap);
            // Scaling by the shorter side maps the unit square onto the largest square at the
            // top-left of the view.
            int min = Math.min(width, height);
            faceCanvas.scale(min, min);

            drawRim(faceCanvas);
            drawStaticFace(faceCanvas);
            Bitmap logoBitmap;

            if (needleLayout) {
                int logoId = R.drawable.logo;
                // Unless MainActivity.genericLogo is set, the first EcuSession flag that is true
                // picks a brand logo; with no flag set, the default logo stays.
                if (!MainActivity.genericLogo) {
                    if (EcuSession.isDucati) {
                        logoId = R.drawable.ducati;
                    } else if (EcuSession.isEagle) {
                        logoId = R.drawable.eagle;
                    } else if (EcuSession.isMorini) {
                        logoId = R.drawable.morini;
                    } else if (EcuSession.isGilera) {
                        logoId = R.drawable.gilera;
                    } else if (EcuSession.isKawasaki) {
                        logoId = R.drawable.kawasaki;
                    } else if (EcuSession.isAprilia | EcuSession.isApriliaVariant2 | EcuSession.isApriliaVariant3
                            | EcuSession.isApriliaVariant4 | EcuSession.isApriliaVariant5) {
                        logoId = R.drawable.aprilia;
                    } else if (EcuSession.isBenelli | EcuSession.isBenelliWithPowerLamp) {
                        logoId = R.drawable.benelli;
                    } else if (EcuSession.isKtm) {
                        logoId = R.drawable.ktm;
                    } else if (EcuSession.isHusqvarna) {
                        logoId = R.drawable.husqvarna;
                    } else if (EcuSession.isCcm) {
                        logoId = R.drawable.ccm;
                    } else if (EcuSession.isBmw) {
                        logoId = R.drawable.bmw;
                    } else if (EcuSession.isTriumph) {
                        logoId = R.drawable.triumph;
                    }
                }

                logoBitmap = BitmapFactory.decodeResource(getResources(), logoId);

                // Unless the icon is fixed by MainActivity, the MIL lamp image follows the session
                // flags; setMilFlags can override it later.
                if (!MainActivity.fixedWarningIcon) {
                    useAlternateIndicator = EcuSession.isKtm | EcuSession.isHusqvarna | EcuSession.isKawasaki;
                }

                // Lamp and GPS bitmaps are decoded again on every cache rebuild.
                fiOnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fi_on);
                milOnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.mil_on);
                neutralBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.neutral);
                fanOnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fan_on);
                powerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.power);
                gpsBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.gps);
                if (null != logoBitmap) {
                    faceCanvas.drawBitmap(logoBitmap, null, logoRect, null);
                }
            }
            // Ticks and labels go last, so they lie over the face, screen and logo.
            drawTickScale(faceCanvas);
        } catch( java.lang.OutOfMemoryError oome ) {
            mainActivity.reportOutOfMemory("GAUGR");
        }
    }

    // Needle, screen readouts and warning lamps
    private void drawNeedlesAndScreens(Canvas canvas) {
        float angle;
        String txt;
        int index;

        for (index = 0; index < needleCount; index++) {
            if (needleInitialized[index]) {
                // currentValues of the needle scale are 100 times scale units, so they are divided
                // back before the angle lookup.
                angle = valueToAngle(currentValues[index] / 100f, index);

                canvas.save();
                // Rotating the canvas about the centre turns the upright needle paths to the
                // value's angle.
                canvas.rotate(angle, 0.5f, 0.5f);
                // Shadows must be set before drawing, because the side that gets one depends on
                // the angle.
                setNeedleShadowPosition(angle);
                canvas.drawPath(needlePathLeft, needleLeftPaint);
                canvas.drawPath(needlePathRight, needleRightPaint);

                canvas.restore();

                txt = String.valueOf(displayValue);

                // With speed display on, a missing reading shows "---" except during the power-on
                // sweep.
                if (speedDisplayOn & !speedAvailable & !animating) {
                    txt = "---";
                }
                drawScaledText(txt, screenRect.right - .104f, screenRect.bottom - .114f, 1 / aspectRatio, canvas, speedTextPaint);
                // Prints the raw target, in the units passed to setNeedleTarget, i.e. 100 times
                // scale units.
                txt = String.format("%1.0f", targetValues[0]);
                drawScaledText(txt, screenRect.right - .108f, screenRect.bottom - .024f, 1 / aspectRatio, canvas, valueTextPaint);
            }
        }
        // The lamp needs both bitmaps, even though only one is drawn.
        if (milOn & ((null != fiOnBitmap) & (null != milOnBitmap))) {
            canvas.drawBitmap(useAlternateIndicator ? fiOnBitmap : milOnBitmap, null, milRect, null);
        }
        if (neutralOn & (null != neutralBitmap )) {
            canvas.drawBitmap(neutralBitmap, null, neutralRect, null);
        }
        if (fanOn & (null != fanOnBitmap)) {
            canvas.drawBitmap(fanOnBitmap, null, fanRect, null);
        }
        if (powerOn & (null != powerBitmap)) {
            canvas.drawBitmap(powerBitmap, null, powerRect, null);
        }

        if (speedDisplayOn & (null != gpsBitmap)) {
            canvas.drawBitmap(gpsBitmap, null, gpsRect, gpsPaint);
        }
    }

    /**
     * The rim fills the whole faceRect; the face paint's gradient fades out just short of its
     * edge, so the rim shows as a ring.
     */
    private void drawRim(Canvas canvas) {
        if (hasRim) {
            canvas.drawOval(faceRect, rimPaint);
        }
    }

    /**
     * Radius 0.5 in unit coordinates; colour holds to half the radius, darkens by 0.94 and 0.97,
     * and is fully transparent at 0.99.
     */
    private Paint getDefaultFacePaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int[] colors = {Color.rgb(0, 45, 80), Color.rgb(5, 30, 54), Color.rgb(0, 25, 45), Color.argb(0, 0, 25, 45)};
        float[] ratios = {.5f, .94f, .97f, .99f};
        paint.setShader(new RadialGradient(0.5f, 0.5f, faceRect.width() / 2, colors, ratios, Shader.TileMode.MIRROR));
        return paint;
    }

    private Paint getDefaultGPSPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAlpha(240);
        return paint;
    }

    /**
     * Transparent up to 0.92 of the arc radius, so drawArc with its centre included still leaves
     * only a red ring visible.
     */
    private Paint getDefaultLimiterPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int[] colors = {Color.argb(0, 252, 18, 30), Color.argb(240, 252, 18, 30), Color.argb(240, 176, 10, 19)};
        float[] ratios = {.92f, .94f, .99f};
        paint.setShader(new RadialGradient(.5f, .5f, arcRect.width() / 2, colors, ratios, Shader.TileMode.MIRROR));
        return paint;
    }

    private Paint getDefaultNeedleLeftPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(176, 10, 19));
        return paint;
    }

    private Paint getDefaultNeedleRightPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(252, 18, 30));
        return paint;
    }

    /**
     * Multiplies a vertical light-to-dark gradient with the repeating light_alu texture.
     */
    private Paint getDefaultOuterRimPaint() {
        LinearGradient gradient = new LinearGradient(faceRect.left, faceRect.top, faceRect.left,
                faceRect.bottom, Color.rgb(240, 240, 240), Color.rgb(120, 120, 120), Shader.TileMode.REPEAT);

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.light_alu);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        Matrix matrix = new Matrix();
        // Scales the texture so one copy of the bitmap spans the whole unit square.
        matrix.setScale(1f / bitmap.getWidth(), 1f / bitmap.getHeight());
        shader.setLocalMatrix(matrix);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new ComposeShader(gradient, shader, PorterDuff.Mode.MULTIPLY));
        paint.setFilterBitmap(true);
        return paint;
    }

    private Paint getDefaultScreenMeterPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(192, 192, 192));
        paint.setStrokeWidth(0.005f);
        return paint;
    }

    private Paint getDefaultTextInfoPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        paint.setColor(infoColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0.005f);
        paint.setTextSize(infoTextSize);
        paint.setTextAlign(Paint.Align.CENTER);
        return paint;
    }

    private Paint getDefaultTextLocPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        paint.setColor(locationColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0.005f);
        paint.setTextSize(locationTextSize);
        paint.setTextAlign(Paint.Align.CENTER);
        return paint;
    }

    private Paint getDefaultTextMeterPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        paint.setColor(textColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0.005f);
        paint.setTextSize(meterTextSize);
        paint.setTextAlign(Paint.Align.LEFT);
        return paint;
    }

    /**
     * Size 20 is only a measuring reference: drawValueLabels measures label widths with this
     * paint.
     */
    private Paint getDefaultTextRefPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(refTextSize);
        paint.setTextAlign(Paint.Align.CENTER);
        return paint;
    }

    private Paint getDefaultTextSpeedPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        paint.setColor(textColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0.005f);
        paint.setTextSize(speedTextSize);
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        return paint;
    }

    private Paint getDefaultTextUnitPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        paint.setColor(unitColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0.005f);
        paint.setTextSize(meterTextSize);
        paint.setTextAlign(Paint.Align.CENTER);
        return paint;
    }

    private Paint getDefaultTextValuePaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        paint.setColor(textColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0.005f);
        paint.setTextSize(valueTextSize);
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        return paint;
    }

    /**
     * Five readout paints, one per zone colour, all in the readout text size.
     */
    private Paint[] getDefaultTextWheelPaint() {
        Paint[] paints = new Paint[5];

        for (int i = 0; i < 5; i++) {
            paints[i] = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
            paints[i].setColor(wheelTextColors[i]);
            paints[i].setStyle(Paint.Style.FILL);
            paints[i].setStrokeWidth(0.005f);
            paints[i].setTextSize(wheelTextSize);
            paints[i].setTextAlign(Paint.Align.CENTER);
            paints[i].setTypeface(Typeface.DEFAULT_BOLD);
        }
        return paints;
    }

    // Ticks and labels
    private void drawTickScale(Canvas canvas) {
        // In the needle layout, a limiter ring runs from targetSpeed to the end of the scale
        // whenever targetSpeed is below the maximum. drawArc counts from 3 o'clock, so subtracting
        // 90 converts from needle angles, which count from 12 o'clock. With the defaults (offset
        // 64, 24 sub ticks, 9.667° each), targetSpeed 100 maps to 77.3°, and the sweep is 116 -
        // 77.3 = 38.7°.
        if (needleLayout) {
            if (targetSpeed < rangeMax[0]) {
                float limiterAngle = valueToAngle(targetSpeed, 0);
                canvas.drawArc(arcRect, limiterAngle - 90, 180 - angleOffset - limiterAngle, true, limiterPaint);
            }
        }
        canvas.save();

        // Every tick is drawn straight up at x = 0.5, and the canvas turns between ticks.
        canvas.rotate(ticksRotation, .5f, .5f);
        float shortTickEnd, outerTick, longTickEnd;
        int index, tickCount;
        for (index = 0; index < needleCount; index++) {
            // Sub ticks plus one closing tick, e.g. 12 * 2 + 1 = 25.
            tickCount = tickCounts[index] * subdivisions + 1;
            outerTick =  arcRect.top;
            shortTickEnd = outerTick + .015f;
            longTickEnd =  outerTick + .035f;

            for (int i = 0; i < tickCount; i++) {
                // A tick whose value is a multiple of the major step is long: with step 10 and sub
                // step 5, tick 2 gives 10 % 10 = 0 and a long tick.
                canvas.drawLine(.5f, outerTick, .5f, (0 == tickValue(i, index) % ((rangeMax[index] -
                                            rangeMin[index]) / tickCounts[index])) ? longTickEnd : shortTickEnd, tickPaint);
                if (i < tickCount - 1) {
                    // No turn after the last tick, so the group gap is measured from that tick.
                    canvas.rotate(degreesPerSubTick[index], .5f, .5f);
                }
            }
            canvas.rotate(groupGap, .5f, .5f);
            float angle = valueToAngle(0, index);
            // Angle of value zero, clamped at 0; drawBarGauges measures each bar from it. A scale
            // starting at 30 gives a negative angle, stored as 0.
            needleAngles[index] = angle > 0 ? angle : 0;
        }

        canvas.restore();
        // Labels are placed with their own trigonometry on the unrotated canvas, so they follow
        // the restore.
        drawValueLabels(canvas);
        drawUnitLabels(canvas);
    }

    private void drawUnitLabels(Canvas canvas) {
        String txt;
        if (needleLayout) {
            if (!TextUtils.isEmpty(rpmLabel)) {
                drawScaledText(rpmLabel, .5f, .660f, 1 / aspectRatio, canvas, unitTextPaint);
            }
            // Only mileMode 0 and 1 get a unit label; the label is baked into the cache, which is
            // why setMileMode rebuilds it.
            txt = mileMode == 0 ? kphLabel : mileMode == 1 ? mphLabel : "";
            drawScaledText(txt, screenRect.right - .095f, screenRect.bottom - .1168f, 1 / aspectRatio, canvas, meterTextPaint);
            drawScaledText(rpmShortLabel, screenRect.right - .095f, screenRect.bottom - .0262f, 1 / aspectRatio, canvas, meterTextPaint);
        }
    }

    // Text sizes are in unit coordinates, so text is drawn enlarged on a scaled-down canvas
    private void drawScaledText(String text, float x, float y, float scale, Canvas canvas, Paint paint) {
        // Glyphs are laid out at 1000 times the unit size on a canvas shrunk by 1000, so they end
        // up at the unit size. x is divided by the horizontal factor so that it lands where it was
        // asked for: with aspect ratio 2, x 0.5 is drawn at 1000 and scaled back by 0.0005 to 0.5,
        // while the glyphs come out half as wide.
        float savedSize = paint.getTextSize();

        paint.setTextSize(savedSize * 1000);

        canvas.save();
        canvas.scale(scale / 1000, 0.001f);
        canvas.drawText(text, x * 1000 / scale, y * 1000, paint);
        canvas.restore();
        // Paints are shared between calls, so the original size must be put back.
        paint.setTextSize(savedSize);
    }

    private void drawValueLabels(Canvas canvas) {
        String label;
        int index, tickCount, tick;
        boolean labelEveryTick, reversed;
        float scale, labelValue, textSize, textWidth, tickOffset, angle;

        // Walks the label angle clockwise in step with the ticks, each tick subtracting one
        // sub-tick angle.
        angle = 270 - angleOffset;
        textSize = tickPaint.getTextSize();

        // Single-scale labels are divided by 10, so the tick at 100 reads 10.
        scale = (needleCount ==1) ? 10f : 1f;
        for (index = 0; index < needleCount; index++) {
            // In a two-scale layout the first scale labels every sub tick with one decimal; the
            // others label major ticks only.
            labelEveryTick = (needleCount ==2) & (0 == index);
            // The second scale is labelled from its far end, matching its arc, which drawBarGauges
            // draws backwards.
            reversed = (1 == index);
            tickCount =  tickCounts[index] * subdivisions + 1;
            for (tick = 0; tick < tickCount; tick++) {
                tickOffset = tickValue(reversed ? tickCount - tick - 1 : tick, index);
                if (labelEveryTick | (0 == tickOffset % ((rangeMax[index] - rangeMin[index]) / tickCounts[index]))) {
                    labelValue = (tickOffset + rangeMin[index]) / scale;
                    // Width measured at the reference size, then scaled to tickPaint's size: 20 at
                    // reference size 20 gives 1 × 0.045 = 0.045.
                    textWidth = refTextPaint.measureText(formatWhole(labelValue)) * textSize / referenceTextHeight;
                    float normalX =(float) (Math.cos(Math.toRadians(angle)));
                    // Maps the cosine from -1..1 onto the face: at radius factor 0.85 the label
                    // centre lies between 0.075 and 0.925.
                    float scaleX =( normalX *(labelEveryTick ? .82f : .85f) + 1) / 2;
                    // Moves the label inward by half its width along the radial direction, so wide
                    // labels stay clear of the ticks.
                    float tickX = scaleX - textWidth * normalX * 0.5f;
                    float normalY =(float) (Math.sin(Math.toRadians(angle)));
                    float scaleY = -.5f *(normalY - 1);
                    // Shifts the baseline down by up to two thirds of the text size, more on the
                    // upper half of the dial.
                    float tickY =(1 - scaleY) *(textSize / 1.5f) + (normalY * .076f + scaleY);
                    label = String.format(labelEveryTick ? "%1.1f" : "%1.0f", labelValue);
                    drawScaledText(label, tickX, tickY, 1 / aspectRatio, canvas, tickPaint);
                }
                if (tick < tickCount - 1) {
                    angle -= degreesPerSubTick[index];
                }
            }
            // Skips the same gap between scales as drawTickScale.
            angle -= groupGap;
        }
    }

    // Bar arcs with numeric readouts, used when the needle layout is off
    private void drawBarGauges(Canvas canvas)  {
        float angle, value, arcSweep, gap;
        int index, colorIndex;
        boolean liveData = MainActivity.liveData;

        colorIndex = 0;
        // Start angles of consecutive arcs are one sweep plus one gap apart.
        gap = groupGap + sweepAngle;
        for (index = 0; index < needleCount; index++) {
            value = currentValues[index];
            // Negative values are drawn and printed as zero.
            if (value < 0) {
                value = 0;
            }
            if (needleInitialized[index]) {
                angle = valueToAngle(value, index);
                if (angle<0) {
                    angle = 0;
                }
                // The bar starts at the scale's zero angle and is capped at the full sweep.
                arcSweep = angle - needleAngles[index];

                if (arcSweep > sweepAngle) {
                    arcSweep = sweepAngle;
                }
                // Earlier arcs grow clockwise from their start; the last arc starts at its far end
                // and grows counter-clockwise with a negative sweep.
                if (index < needleCount - 1) {
                    canvas.drawArc(arcRect, angleOffset + needleAngles[index] + index * gap + 90, arcSweep, true, arcPaints[index]);
                } else {
                    canvas.drawArc(arcRect, angleOffset + index * gap + sweepAngle + 90, -arcSweep, true, arcPaints[index]);
                }
            }
            String txt = String.format(valueFormatsByNeedle[index], value);
            colorIndex = 0;
            if (liveData) {
                // With live data, a zero reading prints its zeros as dashes in the default colour.
                if (0 == value) {
                    txt = txt.replace("0", "-");
                } else {
                    colorIndex = zoneIndex(value, index);
                }
            } else {
                // Without live data, zero stays in the default colour, and any positive value gets
                // a zone colour.
                if (value > 0)
                    colorIndex = zoneIndex(value, index);
            }
            drawScaledText(txt, valueRects[index].left, valueRects[index].bottom, .9f / aspectRatio, canvas, valueTextPaints[colorIndex]);
        }
    }

    /**
     * Bar scales map linearly onto the sweep, e.g. 2 on a 0..4 scale of 145° gives 72.5°. The
     * needle scale counts sub steps from ticksRotation: 20 at 5 per sub tick and 9.667° each gives
     * (244 + 193.3) mod 360 = 77.3°.
     */
    private float valueToAngle(float value, int index) {
        if (needleCount >1) {
            return sweepAngle *(value - rangeMin[index]) / (rangeMax[index] - rangeMin[index]);
        }
        return (ticksRotation +(value / subStepValues[0]) * degreesPerSubTick[0]) % 360;
    }

    // Picks the readout colour from the zone limits
    private int zoneIndex(float value, int gauge) {
        int ivalue = (int)value;
        if (gauge == 0) {
            if (value <= zoneLimits[0] | value >= zoneLimits[3]) {
                return 4;
            } else if (value >= zoneLimits[1] & value <= zoneLimits[2]) {
                return 3;
            } else if (value >= zoneLimits[0]) {
                return 2;
            }
        } else {
            if (ivalue <= zoneTicks[0]) {
                return 1;
            } else if (ivalue >= zoneTicks[3]) {
                return 4;
            } else if (ivalue >= zoneTicks[1] & ivalue <= zoneTicks[2]) {
                return 3;
            } else if (ivalue >= zoneTicks[0]) {
                return 2;
            }
        }
        return 0;
    }

    /**
     * Ids 0 and 1 get a white or yellow ring gradient over arcRect's radius; any other id gets a
     * plain paint.
     */
    private Paint createFacePaint(int id) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        RadialGradient gradient;
        switch (id) {
            case 0:
                gradient = new RadialGradient(0.5f, 0.5f, arcRect.width() / 2,
                 new int[] {Color.argb(0, 252, 252, 252), Color.argb(240, 252, 252, 252), Color.argb(240, 176, 176, 176)},
                 new float[] {0.92f, 0.94f, 0.99f}, Shader.TileMode.MIRROR);
                break;
            case 1:
                gradient = new RadialGradient(0.5f, 0.5f, arcRect.width() / 2,
                 new int[] {Color.argb(0, 252, 252, 30), Color.argb(240, 252, 252, 30), Color.argb(240, 176, 176, 20)},
                 new float[] {0.92f, 0.94f, 0.99f}, Shader.TileMode.MIRROR);
                break;
            default:
                return paint;
        }
        paint.setShader(gradient);
        return paint;
    }

    private Paint createIndicatorPaint(int id) {
        RadialGradient gradient;
        // On API 23 the ring starts at 0.96 and the paint fills; other versions stroke at width
        // 0.008 with the ring from 0.92.
        boolean marshmallow = sdkVersion == Build.VERSION_CODES.M;
        gradient = new RadialGradient(.5f, .5f, arcRect.width() / 2,
                new int[] {Color.argb(0, 252, 252, 252), Color.argb(240, 252, 252, 252), Color.argb(240, 252, 252, 252)},
                new float[] {marshmallow ? .96f : .92f, marshmallow ? .96f : .94f, .99f}, Shader.TileMode.MIRROR);

        // Scale 0 is textured with rear_press and every other scale with wheel_temp.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), id == 0 ?
                R.drawable.rear_press : R.drawable.wheel_temp);

        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        Matrix matrix = new Matrix();
        matrix.setScale(1f / bitmap.getWidth(), 1f / bitmap.getHeight());
        shader.setLocalMatrix(matrix);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(.008f);
        paint.setStyle(marshmallow ? Paint.Style.FILL : Paint.Style.STROKE);
        paint.setShader(new ComposeShader(gradient, shader, PorterDuff.Mode.MULTIPLY));
        paint.setFilterBitmap(true);
        return paint;
    }

    // Private calculation methods
    private float tickValue(int tick, int needle) {
        return tick *(tickValueSteps[needle] / subdivisions);
    }

    private void init() {
        // Renders the view in software, the pipeline the needle shadow layers and composed shaders
        // are drawn with here.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        sdkVersion = Build.VERSION.SDK_INT;

        // Rects must exist before applyLayout, since paints and gradients read arcRect and
        // faceRect.
        initRects();
        applyLayout();
    }

    // Default values
    private void initRects() {
        faceRect = new RectF(0f,0f, 1f, 1f);

        screenRect = new RectF(.28f, .680f, .72f, .920f);
        screenInnerRect = new RectF(.284f, .684f, .716f, .916f);
        logoRect = new RectF(.275f, .300f, .725f, .420f);

        neutralRect = new RectF(.150f, .750f, .250f, .850f);
        milRect = new RectF(.750f, .750f, .850f, .850f);
        fanRect = new RectF(.160f, .515f, .260f, .615f);
        powerRect = new RectF(.680f, .530f, .840f, .600f);
        gpsRect = new RectF(.624f, .720f, .684f, .745f);

        valueRects = new RectF[2];

        valueRects[0] = new RectF(.5f, .5f, .336f, .336f);
        valueRects[1] = new RectF(.5f, .5f, .780f, .780f);
        // Derived from rimInset, so initDefaults has to run first.
        arcRect = new RectF(faceRect.left + rimInset, faceRect.top + rimInset, faceRect.right - rimInset, faceRect.bottom - rimInset);
    }

    // Puts the shadow on one needle half or the other depending on the angle
    private void setNeedleShadowPosition(float angle) {
        // Between 180° and 360° the left half casts a shadow down-left; otherwise the right half
        // casts one up-right. The other half's shadow is cleared with a zero radius.
        if ((angle > 180) & (angle <360)) {
            needleRightPaint.setShadowLayer(0, 0, 0, Color.BLACK);
            needleLeftPaint.setShadowLayer(0.01f, -.005f, .005f, Color.argb(127, 0, 0, 0));
        } else {
            needleLeftPaint.setShadowLayer(0, 0, 0, Color.BLACK);
            needleRightPaint.setShadowLayer(0.01f, .005f, -.005f, Color.argb(127, 0, 0, 0));
        }
    }

    /**
     * The rim and needle paints are created only when their flags are set; their users check the
     * same flags.
     */
    private void initPaints() {
        bitmapPaint = new Paint();
        bitmapPaint.setFilterBitmap(true);

        initTickPaint();

        if (hasRim) {
            rimPaint = getDefaultOuterRimPaint();
        }
        if (needleLayout) {
            buildNeedlePaths();
            needleLeftPaint = getDefaultNeedleLeftPaint();
            needleRightPaint = getDefaultNeedleRightPaint();
        }

        speedTextPaint = getDefaultTextSpeedPaint();
        unitTextPaint = getDefaultTextUnitPaint();
        infoTextPaint = getDefaultTextInfoPaint();
        valueTextPaints = getDefaultTextWheelPaint();
        locationTextPaint = getDefaultTextLocPaint();
        meterTextPaint = getDefaultTextMeterPaint();
        valueTextPaint = getDefaultTextValuePaint();

        facePaint = getDefaultFacePaint();

        limiterPaint = getDefaultLimiterPaint();

        screenMeterPaint = getDefaultScreenMeterPaint();

        refTextPaint = getDefaultTextRefPaint();

        gpsPaint = getDefaultGPSPaint();

        // Read after refTextPaint exists; it is the divisor for label width conversion.
        referenceTextHeight = refTextPaint.getTextSize();
    }

    /**
     * Order matters: arrays, then ranges and tables, then zone limits, then tick steps, paints and
     * finally the face cache, which uses all of them.
     */
    private void applyLayout() {
        needleMode = MainActivity.needleAnimationMode;

        allocateArrays();

        int index;
        int gauge;

        // Pressure in psi and temperature in °F when selected
        boolean psi = false;
        boolean fahrenheit = false;
        // Unit conversion only applies to two-scale layouts: digit 3 in the first slot selects
        // PSI, and digit 3 in the second selects table slot 4, °F.
        if (layoutIndices.length == 2) {
            psi = layoutIndices[0] == 3;
            fahrenheit = layoutIndices[1] == 3;
        }

        for (index = 0; index < needleCount; index++) {
            // Layout 311, for example, gives digits {1, 3}, so the scales read slots 1 (bar, 0..4)
            // and 4 (°F, 30..210).
            gauge = layoutIndices[index] + index;
            rangeMin[index] = minDefaults[gauge];
            rangeMax[index] =(index == 0 & needleLayout) ? speedValue : maxDefaults[gauge];
            // The needle scale gets one major division per 10 units: 120 gives 12.
            tickCounts[index] = (int) ((index == 0 & needleLayout) ? speedValue / 10 : tickDivisions[gauge]);
            lowValues[index] = lowDefaults[gauge];
            highValues[index] = (int) ((index == 0 & needleLayout) ? speedValue : highDefaults[gauge]);
            valueFormatsByNeedle[index] = valueFormats[gauge];
            unitLabels[index] = unitStrings[gauge];
            facePaints[index] = createFacePaint(index);
            arcPaints[index] = createIndicatorPaint(index);
            currentValues[index] = 0;
            targetValues[index] = 0;
        }

        for (int j = 0; j < zoneLimits.length; j++) {
            // Bar limits times 14.5 give PSI: 2.1 becomes 30.45.
            zoneLimits[j] = defaultZoneLimits[j] * (psi ? 14.5f : 1f);
        }
        for (int j = 0; j < zoneTicks.length; j++) {
            // °C to °F, truncated to int: 35 becomes 95 and 85 becomes 185.
            zoneTicks[j] =(int)((defaultZoneTicks[j] * (fahrenheit ? 1.8f : 1f)) + (fahrenheit ? 32 : 0));
        }
        computeTickSteps();
        initPaints();
        invalidate();
        rebuildFaceCache();
    }

    /**
     * Fresh arrays reset all animation state; every timestamp starts at -1, meaning at rest.
     */
    private void allocateArrays() {
        rangeMin = new float[needleCount];
        rangeMax = new float[needleCount];
        needleAngles = new float[needleCount];

        tickCounts = new int[needleCount];
        lowValues = new int[needleCount];
        highValues = new int[needleCount];
        valueFormatsByNeedle = new String[needleCount];
        unitLabels = new String[needleCount];

        facePaints = new Paint[needleCount];
        arcPaints = new Paint[needleCount];

        targetValues = new float[needleCount];
        currentValues = new float[needleCount];
        needleVelocities = new float[needleCount];
        needleAccelerations = new float[needleCount];
        needleLastMoved = new long[needleCount];
        needleInitialized = new boolean[needleCount];
        for (int i = 0; i < needleCount; i++) {
            needleLastMoved[i] = -1L;
        }
    }

    private void computeTickSteps() {
        int index;
        // With offset 64 the first tick sits at 244°, i.e. 116° counter-clockwise from 12 o'clock.
        ticksRotation = (angleOffset + 180) % 360;

        tickValueSteps = new float[tickCounts.length];
        subStepValues = new float[needleCount];
        degreesPerSubTick = new float[needleCount];

        for (index = 0; index < needleCount; index++) {
            tickValueSteps[index] = (rangeMax[index] - rangeMin[index]) / tickCounts[index];
            subStepValues[index] = tickValueSteps[index] / subdivisions;
            if (needleCount == 1) {
                // The needle scale spreads 360 minus twice the offset over all sub ticks: 232 / 24
                // = 9.667°.
                degreesPerSubTick[0] =(360 - angleOffset * 2) /(tickCounts[0] * subdivisions);
            } else {
                // Bar scales spread the sweep: 145° over 4 × 2 sub ticks is 18.125°.
                degreesPerSubTick[index] = sweepAngle /(tickCounts[index] * subdivisions);
            }
        }
    }

    // Default geometry, colours, sizes and labels
    private void initDefaults(Context context) {

        hasRim = true;
        needleWidth = .016f;
        needleLength = .40f;
        rimInset = .02f;

        // Refers to the static table until allocateArrays gives each instance its own array.
        tickCounts = tickDivisions;

        subdivisions = 2;
        stiffness = 10;
        damping = 4;

        faceColor = faceColorDefault;
        wheelTextColors = wheelColors;

        unitColor = Color.WHITE;
        textColor = Color.WHITE;
        locationColor = Color.GRAY;
        infoColor = Color.WHITE;

        speedTextSize = .14f;
        meterTextSize = .03f;
        infoTextSize = .036f;
        valueTextSize = .087f;
        refTextSize = 20;
        locationTextSize = .06f;
        wheelTextSize = .16f;

        // Cloned so that applyLayout's unit conversion writes into per-instance copies.
        zoneLimits = defaultZoneLimits.clone();
        zoneTicks = defaultZoneTicks.clone();

        rpmLabel = context.getText(R.string.rpmd).toString() + " " + context.getText(R.string.rpmx).toString();
        kphLabel = context.getText(R.string.kph).toString();
        mphLabel = context.getText(R.string.mph).toString();
        rpmShortLabel = context.getText(R.string.rpmd).toString();

        pressureLabel = context.getText(R.string.pressure).toString();
        temperatureLabel = context.getText(R.string.temperature).toString();
        rearLabel = context.getText(R.string.rear).toString();

        // A one-slot default lets applyLayout run from the constructor before setInterface is
        // called.
        layoutIndices = new int[1];
    }

    // Sets the scale maximum and where the limiter arc starts
    public void setMaxValue(int ecuLimit, float displaySpeed) {
        // Only the needle layout takes a new maximum; integer division sets the tick count, so 115
        // gives 11 divisions of about 10.45. Bar layouts just recompute steps and rebuild.
        if (needleLayout){
            speedValue = ecuLimit;
            rangeMax[0]= ecuLimit;
            highValues[0] = ecuLimit;
            tickCounts[0] = ecuLimit / 10;
            targetSpeed = displaySpeed;
        }
        computeTickSteps();
        rebuildFaceCache();
        invalidate();
    }

    public void setSpeedDisplay(int speed,boolean hasMeasure,boolean speedOn) {
        // A reading counts only when the display is on and a measure exists; without a measure the
        // previous value stays.
        speedAvailable = speedOn & hasMeasure;
        if (hasMeasure) {
            displayValue = speed;
        }
        speedDisplayOn = speedOn;
        invalidate();
    }

    public void setTargetsActive(boolean engineActive, boolean showMaxSpeed) {
        if (needleCount == 1) {
            // Active sends the needle to full scale, stored times 100; bar scales go to their high
            // or low defaults and become drawable.
            targetValues[0] = (engineActive) ? (rangeMax[0] * 100 ) : 0;
        }
        else {
            for (int i = 0; i < needleCount; i++) {
                targetValues[i] = (engineActive) ? highValues[i] : lowValues[i];
                needleInitialized[i] = true;
            }
        }

        animating = true;
        if ((engineActive | showMaxSpeed)) {
            // Active or showMaxSpeed shows the fixed test value 186 in mile mode and 299
            // otherwise.
            displayValue = mileMode > 0 ? 186 : 299;
        } else {
            displayValue = 0;
        }
        // All three lamps follow the active flag together; the power lamp also needs the matching
        // session flag.
        milOn = fanOn = neutralOn = (engineActive);
        powerOn = (EcuSession.isBenelliWithPowerLamp & engineActive);

        invalidate();
    }

    // Sets a needle's target, clamped to its range
    public void setNeedleTarget(float target, int needle, boolean loading) {
        // For the single needle, targets arrive at 100 times scale units, so the upper check
        // divides first: 13000 on a 120 scale gives 130 > 120 and clamps to 12000.
        int scale = needleCount == 1 ? 100 : 1;

        // The lower bound is compared without scaling.
        if (target < lowValues[needle]) {
            targetValues[needle] = lowValues[needle];
        } else if (target / scale > highValues[needle]) {
            targetValues[needle] = highValues[needle] * scale;
        } else {
            targetValues[needle] = target;
        }

        needleInitialized[needle] = true;
        // Keeps onDraw animating without live data while loading is true.
        pendingRedraw = loading;
        // Any explicit target ends the power-on sweep, so stiffness becomes the spring factor.
        animating = false;

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (drawCachedFace(canvas)) {

            int min = Math.min(getWidth(), getHeight());

            // Everything after this is drawn in unit coordinates.
            canvas.scale(min, min);

            if (needleLayout) {
                drawNeedlesAndScreens(canvas);
            } else  {
                drawBarGauges(canvas);
            }

            // Only animateNeedles advances currentValues, so in other modes, or when nothing is
            // live, animating or pending, the needles stay put.
            if (( (needleMode == 1)  | (needleMode == 2) ) & (( MainActivity.liveData ) | animating | pendingRedraw)) {
                animateNeedles();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Width and height are resolved independently, so the view may be non-square.
        int width = resolveDimension(widthMode, widthSize);
        int height = resolveDimension(heightMode, heightSize);

        setMeasuredDimension(width, height);
    }

    // *********** Handle device rotation / resume to working state ***********
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Expects the Bundle built by onSaveInstanceState. The restored arrays replace those from
        // applyLayout and keep their saved lengths.
        Bundle savedState = (Bundle) state;
        Parcelable superState = savedState.getParcelable("superState");
        super.onRestoreInstanceState(superState);

        needleInitialized = savedState.getBooleanArray("needleInitialized");
        needleVelocities = savedState.getFloatArray("needleVelocity");
        needleAccelerations = savedState.getFloatArray("needleAcceleration");
        needleLastMoved = savedState.getLongArray("needleLastMoved");
        currentValues = savedState.getFloatArray("currentValue");
        targetValues = savedState.getFloatArray("targetValue");
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Saves the animation state so that needles continue from where they were.
        Parcelable superState = super.onSaveInstanceState();
        Bundle state = new Bundle();
        state.putParcelable("superState", superState);
        state.putBooleanArray("needleInitialized", needleInitialized);
        state.putFloatArray("needleVelocity", needleVelocities);
        state.putFloatArray("needleAcceleration", needleAccelerations);
        state.putLongArray("needleLastMoved", needleLastMoved);
        state.putFloatArray("currentValue", currentValues);
        state.putFloatArray("targetValue", targetValues);
        return state;
    }

    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        // Rebuilds the cache at the new size; the first call after layout is what creates it.
        rebuildFaceCache();
    }

    // Decimal digits of the layout code select the number of scales and their kinds
    public void setInterface(int layout) {
        // The last digit plus one gives the scale count, the tens digit the first table slot; 311
        // gives two scales, slot 1 first.
        needleCount = layout % 10 + 1;

        layoutIndices = new int[needleCount];
        layoutIndices[0] = (layout % 100) / 10;

        // Only code 0 selects the needle layout; 10, for example, is a single bar scale.
        needleLayout = (layout == 0);

        // Gap between the arcs and sweep of each arc
        groupGap = groupGaps[layout % 10];
        sweepAngle = sweepDefaults[layout % 10];
        float total;

        if (needleCount > 1) {
            // Arcs centred on the start angle
            layoutIndices[1] = layout / 100;
            total = sweepAngle * 2 + groupGap;
            // Centres two arcs and their gap on the start angle: layout 311 has sweep 145 and gap
            // 35, total 325, so the offset is 270 - 162.5 = 107.5.
            angleOffset = startAngles[layoutIndices[0]] - (total / 2);
        } else {
            // Single scale
            angleOffset = startAngles[layoutIndices[0]];
        }
        applyLayout();
    }

    /**
     * Unit mode (1 miles) and the idle face: active lights the lamps and shows the full-scale
     * speed, as at power-on.
     */
    public void setState(int mode, boolean active) {
        // The mode is set first, so the test value chosen by setTargetsActive sees it.
        setMileMode(mode);
        setTargetsActive(active, false);
    }

    public void setMileMode(int mode)
    {
        mileMode = mode;
        // The unit label is drawn into the cached face, so the cache must be rebuilt.
        rebuildFaceCache();
        invalidate();
    }

    public void setFanOn(boolean on)
    {
        fanOn = on;
        invalidate();
    }

    public void setMilFlags(boolean mil, boolean fi) {
        milOn = mil;
        // fi selects the alternate bitmap for the MIL lamp, overriding the session-based choice.
        useAlternateIndicator = fi;
        invalidate();
    }
}

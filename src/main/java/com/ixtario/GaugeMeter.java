/*
 * Draws a round gauge face with several arcs, each filled up to an animated reading, plus value
 * boxes, tick scales, and either a gear digit or an alternate layout with zone-coloured side
 * readings. All drawing happens in a unit square scaled by min(width, height). setInterface
 * decodes per-gauge code strings and a hex layout word, sets the arc angles and calls applyConfig,
 * which sizes every per-gauge array and renders the static face into cacheBitmap. Each onDraw
 * copies that bitmap, draws the arcs from currentValues, then steps the needle physics toward
 * targetValues and invalidates until they settle. setTargetValue and setDisplayMode supply the
 * targets.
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
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

public class GaugeMeter extends View {

    /*CONFIGURABLE OPTIONS*/
    @SuppressLint("StaticFieldLeak")
    static MainActivity mainActivity;

    /**
     * Chooses the paint of the gear digit in drawArcs: gearTextPaint when true, grayTextPaint
     * otherwise; setDisplayMode sets it.
     */
    public boolean gearMode;

    // Ratio between view width and height
    private float aspectRatio;

    // Defines the interface multiple ID characters: type, unit, label, color
    private static String typeCodes = "0124";
    /**
     * Each of these code strings holds one digit per gauge, read at position i by applyConfig;
     * setInterface overwrites their leading characters through overlayCodes. Being static, they
     * are shared by every GaugeMeter instance.
     */
    private static String unitCodes = "0124";
    public static String labelCodes = "0120";
    private static String colorCodes = "0123";
    /**
     * Digit drawn in the gear box when showGear is set; setDisplayMode sets it to 6 or 0,
     * setGearValue to any int.
     */
    public int displayIndex = 0;
    // Test-screen settings: gauges on, scale divisions
    public boolean enabled;
    public int divisions;

    // Defines the interface layout, number and alignment of displays
    private int layoutCode = 0x3711;
    /**
     * gaugeCount and the flags below are decoded from layoutCode in applyConfig: bits 12-15 give
     * the gauge count, bits 8-11 the value-box mask, bit 4 ticks, bit 1 the alternate layout and
     * bit 0 the gear box.
     */
    private int gaugeCount = 3;
    /**
     * Bit i set shows the value box of gauge i; a mask of 7 shows the boxes of gauges 0, 1 and 2.
     */
    private int valueVisibility;
    private boolean showTicks;
    private boolean useAltLayout;
    private boolean showGear;

    // Minimum and maximum values for each gauge type
    private final static float[] defaultMinValues = new float[]{
            0.0f, 0.0f, 40.0f, -20.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 30.0f
    };

    /**
     * Both range tables are indexed by the type digit 0-9; the span max minus min drives
     * valueToSweep and the tick step.
     */
    private final static float[] defaultMaxValues = new float[]{
            100.0f, 1000.0f, 120.0f, 60.0f, 5.0f, 90.0f, 4.0f, 100.0f, 60.0f, 210.0f
    };

    // Defines default values for starting angle, gap between arcs and sweep angle
    private final static float startAngles[] = new float[]{
            270.0f,180.0f,180.0f
    };

    /**
     * The three angle tables are indexed by gauge count minus two, so setInterface can only look
     * up counts 2, 3 and 4.
     */
    private final static float gapAngles[] = new float[]{
            35.0f,20.0f,20.0f
    };

    private final static float sweepAngles[] = new float[]{
            145.0f,80.0f,70.0f
    };

    /**
     * Set by setInterface from the tables above; startAngle is counted clockwise from the bottom
     * of the face and marks the start of the first arc.
     */
    private float startAngle;
    private float sweepAngle;
    private float gapAngle;

    // Number of labeled ticks for each gauge type
    private final static int defaultTickCounts[] = new int[]{
            5,5,4,4,5,5,4,5,3,6
    };

    // Minimum and maximum displayed values for each gauge type
    private final static int defaultDisplayMins[] = new int[]{
            0,0,-25,-30,0,0,-1,-1,-1,-1
    };

    /**
     * Display ranges clamp targets in setTargetValue and are the end points setDisplayMode sweeps
     * to; type 0 allows 0 to 108 while its arc covers 0 to 100, so values above 100 fill the whole
     * arc.
     */
    private final static int defaultDisplayMaxs[] = new int[]{
            108,1080,130,64,5,90,4,99,60,210
    };

    // Default tick color
    private static final int defaultFaceColor = Color.rgb(250, 250, 250);

    // Text colors for the side values
    private static final int defaultWheelColors[] = new int[]{
            0xffffffff, Color.rgb(20, 54, 255), Color.rgb(236, 236, 4), Color.rgb(3, 255, 0), Color.rgb(255, 3, 0)
    };

    // Pressure zones
    private final static float defaultZoneLimits[] = new float[]{
            1.75f, 2.10f, 2.70f, 3.20f
    };

    // Air temperature zones
    private final static int defaultZoneTicks[] = new int[]{
            32, 46, 75, 85
    };

    // Defines format for text rendering for all gauge types
    private final static String[] defaultValueFormats = new String[]{
            "%1.0f","%1.0f","%1.0f","%1.1f","%1.2f","%1.1f","%1.2f","%02.0f","%04.1f","%02.0f"
    };

    // Defines unit names for all possible unit types
    private final static String[] unitNames = new String[]{
            "%","hPa","\u00B0C","T\u00B0","v"," ","Bar","\u00B0F","PSI"
    };

    // Language dependant labels
    private static String[] meterInfoNames;
    /**
     * Static, so the labels read by the latest constructed view in initDefaults serve every
     * instance.
     */
    private static String gearLabel;
    private static String pressureLabel;
    private static String temperatureLabel;
    private static String frontLabel;

    //ALL SIZES RELATIVELY TO CANVAS MIN(width, height)!!
    private float wheelTextSize; //wheel centered text
    /**
     * Text sizes are fractions of min(width, height), the unit of the drawing frame;
     * drawScaledText enlarges them at draw time. refTextSize is the exception: it is the measuring
     * base described at baseTextSize.
     */
    private float gearTextSize;
    private float refTextSize;
    private float unitTextSize; //value unit text
    private float infoTextSize;
    private float locTextSize;
    private float meterTextSize;

    //COLORS
    private int faceColor; //ticks color
    private int refColor;
    private int meterColor;
    private int gearColor;
    private int infoColor;
    private int grayColor;

    /**
     * Five colours indexed by the 0-4 results of zoneIndex, one text paint per entry.
     */
    private int[] wheelColors;

    //TICKS AND SCALES
    private int subdivisions; //subdivisions between main ticks
    /**
     * Value per labelled tick, (max - min) / tickCounts, filled by computeSteps.
     */
    private float[] tickStepValues; //value difference between ticks
    /**
     * Degrees between adjacent ticks, sweepAngle / (tickCounts * subdivisions).
     */
    private float[] subTickAngles; //angle between subticks

    //CIRCLE AND ARCS
    private float rimInset; //inset of arc relative to full circle
    private int animMode;     //1 or 2 enables needle animation
    private boolean animateNeedles; //needles are animated
    private boolean animating; //animation is in progress
    /**
     * Compared with API 23 in createArcPaint to choose a different paint style and band width.
     */
    private int sdkVersion;

    //POINTERS
    private int slowDamping; //needle damping ratio
    /**
     * Used as the spring factor in stepNeedles: fastDamping (4) while a setDisplayMode sweep runs,
     * slowDamping (10) otherwise; a larger factor accelerates harder toward the target.
     */
    private int fastDamping; //fast needle damping ratio

    // Sets the bubble background and its style of drawing
    private boolean showFace; //draw face circle

    //INTERFACE (STATIC)
    private RectF faceRect; //face rectangle in which circle is drawn
    /**
     * faceRect inset by rimInset on each side; it bounds the arcs and the outer end of every tick.
     */
    private RectF arcRect;
    private RectF gearRect;
    /**
     * Four value boxes; valueBackRects are the same boxes inset by 0.004, so the gray screenPaint
     * shows around them as a border.
     */
    private RectF[] valueRects;
    private RectF[] valueBackRects;
    /**
     * Only two anchors, used by drawAltArcs as the (left, bottom) position of centred text.
     */
    private RectF[] sideRects;
    /**
     * Holds the face, value boxes, ticks and scale labels; it is null before the first non-empty
     * layout or after an allocation failure, and then onDraw draws nothing.
     */
    private Bitmap cacheBitmap;
    private Paint facePaint;
    private Paint screenPaint;
    /**
     * Built per gauge in applyConfig from the colour digit.
     */
    private Paint[] arcPaints; //paint for active arc
    private Paint[] altArcPaints; //paint for alternative arc
    private Paint[] wheelTextPaints;
    private Paint tickPaint;
    private Paint meterTextPaint;
    private Paint unitTextPaint;
    private Paint infoTextPaint; //small label text
    private Paint locTextPaint; //center text label
    private Paint gearTextPaint;
    private Paint grayTextPaint;
    private Paint refTextPaint;
    private Paint rimPaint;
    /**
     * Size of refTextPaint (20); a width measured with that paint times targetSize / baseTextSize
     * gives the width at another paint's size.
     */
    private float baseTextSize;

    /**
     * Working copies of the zone tables, rescaled by applyConfig: pressure limits times 14.5 in
     * PSI mode, temperature ticks by *1.8 + 32 in Fahrenheit and truncated to int, so 46 becomes
     * 114.
     */
    private float[] zoneLimits;
    private int[] zoneTicks;

    //DIAL RANGE
    private float startRotation; //to start angle
    private float[] minValues; //min displayed values
    private float[] maxValues; //max displayed values
    /**
     * Sweep from each gauge's minimum up to the value zero, clamped at 0; written by drawTicks
     * during a cache rebuild and subtracted in both arc drawers so fills start at zero.
     */
    private float[] arcSweeps; //current sweeps

    /* Aux objects. */
    private float[] labelWidths; //relative label widths (to paint size)
    private int[] tickCounts; //labeled ticks per arc
    private int[] displayMins; //min displayed labels
    private int[] displayMaxs; //max displayed labels
    private String[] valueFormats; //number formatting per gauge
    private String[] unitLabels; //unit labels for sensors
    private String[] infoNames; //label for gauge

    /* State objects. */
    private float[] targetValues; //target values
    /**
     * currentValues is what the arcs show and targetValues where stepNeedles is heading; both are
     * saved with the other needle arrays in onSaveInstanceState.
     */
    private float[] currentValues; //current values
    private float[] needleVelocities; //needle velocities
    private float[] needleAccelerations; //needle accelerations
    /**
     * -1 means no timestamp yet; stepNeedles sets it on its first pass and resets it to -1 when
     * the needle snaps onto its target.
     */
    private long[] needleLastMoved; // needle previous time
    /**
     * A gauge's arc is skipped until setTargetValue or setDisplayMode sets this.
     */
    private boolean[] needleInitialized;
    private Paint bitmapPaint; //canvas bitmap paint

    /**
     * The context must be a MainActivity or the cast throws; it goes into the static mainActivity
     * only after the three-argument constructor has finished.
     */
    public GaugeMeter(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        mainActivity = (MainActivity) context;
    }

    /**
     * initDefaults must come before initialize: initialize builds rects and paints from rimInset,
     * the text sizes and colours, and its applyConfig reads meterInfoNames.
     */
    public GaugeMeter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDefaults(context);
        initialize();
    }

    /**
     * Reads s as upper-case hex with the rightmost character as the lowest nibble: "3711" gives
     * 3*4096 + 7*256 + 1*16 + 1 = 0x3711. Characters outside 0-9A-F, lower-case letters included,
     * add nothing, just as a 0 digit does.
     */
    private int parseHex(String s) {
        int acc = 0;
        final String hexDigits = "0123456789ABCDEF";
        for (int i = 0, shift = s.length() - 1; shift >= 0; i++, shift--) {
            int index = hexDigits.indexOf(s.substring(shift, shift + 1));
            if (index > 0) {
                acc |= index << (i * 4);
            }
        }
        return acc;
    }

    /**
     * Truncates toward zero; used only to measure scale-label widths in drawScaleLabels.
     */
    @SuppressLint("DefaultLocale")
    private String formatInt(float value) {
        return String.format("%d", (int) value);
    }

    /**
     * EXACTLY and AT_MOST both take the offered size, so the view fills whatever space it is
     * given; only UNSPECIFIED and unknown modes fall back to 300 px.
     */
    private int chooseSize(int specMode, int specSize) {
        int result;
        switch (specMode) {
            case MeasureSpec.EXACTLY:
            case MeasureSpec.AT_MOST:
                result = specSize;
                break;
            case MeasureSpec.UNSPECIFIED:
                //we return our preferred size = 300
                result = 300;
                break;
            default:
                //unrecognized mode
                result = 300;
                break;
        }
        return result;
    }

    /**
     * Advances each gauge's needle by one explicit-Euler step over the wall-clock time since its
     * last step, and invalidates while any gauge still moves, so onDraw calls it again on the next
     * frame.
     */
    private void stepNeedles() {
        boolean needsSync = false;

        // Gauges run last to first. A gauge within maxValues / 1000 of its target is left
        // untouched: with a maximum of 100 that tolerance is 0.1.
        for (int i = gaugeCount - 1; i >= 0; --i) {
            // Needle is too far or not at target yet.
            if (Math.abs(currentValues[i]
                    - targetValues[i]) > maxValues[i] / 1000.0f) {

                // First time init.
                if (-1 == needleLastMoved[i]) {
                    // Starts the clock; the recursive pass then sees this timestamp, so the gauge
                    // moves by almost no time now and properly from the next frame on.
                    needleLastMoved[i] = System.currentTimeMillis();
                    // No sync just kick off.
                    stepNeedles();
                } else {
                    // Elapsed seconds since the last step; a long pause between frames produces
                    // one large step.
                    float timeSecs = (float) (System.currentTimeMillis()
                            - needleLastMoved[i]) / 1000.0f;

                    // Estimate next position with 'rate'.
                    final float velDirection = Math.signum(needleVelocities[i]);

                    if (Math.abs(needleVelocities[i]) < 90.0f)
                        needleAccelerations[i] = (animating ? fastDamping : slowDamping)
                                * (targetValues[i] - currentValues[i]);
                    else needleAccelerations[i] = 0;

                    // Pull proportional to the remaining distance. Example: target 100, current 0,
                    // velocity 0, dt 0.05 s, slowDamping 10 gives acceleration 1000; the position
                    // stays 0 because it uses the old velocity, the velocity becomes 50, and the
                    // next 0.05 s step moves it 2.5.
                    needleAccelerations[i] = (animating ? fastDamping : slowDamping)
                            * (targetValues[i] - currentValues[i]);

                    currentValues[i] += needleVelocities[i] * timeSecs;
                    needleVelocities[i] += needleAccelerations[i] * timeSecs;

                    // Check the needle position.
                    if ((targetValues[i] - currentValues[i]) * velDirection < velDirection * 0.01f) {
                        // Uses velDirection from before this step. Moving up (+1), the needle
                        // snaps once target - current < 0.01; moving down (-1), once current <
                        // target - 0.01. A zero velocity, as on the first move, never snaps.
                        // Snapping clears motion and sets the timestamp to -1.
                        currentValues[i] = targetValues[i];
                        needleVelocities[i] = 0;
                        needleAccelerations[i] = 0;
                        needleLastMoved[i] = -1;
                    } else needleLastMoved[i] = System.currentTimeMillis();

                    // The setDisplayMode sweep ends only when gauge 0 has snapped exactly onto
                    // zero; slowDamping applies after that.
                    if(animating && (i == 0)&&(currentValues[0] == 0)&&(needleLastMoved[0] < 0))
                    {
                        animating = false;
                    }

                    needsSync = true;
                }
            }
        }
        // This redraw request keeps the loop alive; once every gauge is within tolerance, no
        // invalidate is issued and stepping stops.
        if (needsSync) invalidate();
    }

    /**
     * Copies the prebuilt face at pixel scale, before onDraw applies its unit scaling; false tells
     * onDraw to skip the frame.
     */
    private boolean drawCachedFace(Canvas canvas) {
        if (cacheBitmap != null) {
            canvas.drawBitmap(cacheBitmap, 0, 0, bitmapPaint);
            return true;
        }
        return false;
    }

    /**
     * Draws the static parts of each visible value box into the cache and records labelWidths,
     * which drawArcs needs to place the number left of its unit.
     */
    private void drawValueLabels(Canvas canvas) {

        for (int i = 0; i < gaugeCount; i++) {

            if((valueVisibility & (1 << i)) > 0) {
                float textSize = unitTextPaint.getTextSize();
                // Measured with refTextPaint (size 20) and scaled to unitTextPaint: at 0.03, a
                // label 40 wide at size 20 becomes 40 * 0.03 / 20 = 0.06 of the face.
                labelWidths[i] = refTextPaint.measureText(unitLabels[i]) * textSize / baseTextSize;
                // Gray outer box first, then the face-gradient inner box inset by 0.004, which
                // leaves a gray border.
                canvas.drawRoundRect(valueRects[i], 0.015f, 0.015f, screenPaint);
                canvas.drawRoundRect(valueBackRects[i], 0.015f, 0.015f, facePaint);
                // Unit right-aligned 0.012 inside the box; the gauge name is centred 0.045 below
                // the box.
                drawScaledText(unitLabels[i], valueRects[i].right - 0.012f, valueRects[i].bottom -0.018f, 1/aspectRatio, canvas, unitTextPaint);
                drawScaledText(infoNames[i], valueRects[i].right + (valueRects[i].left - valueRects[i].right) / 2.0f, valueRects[i].bottom + 0.045f, 1/aspectRatio, canvas, infoTextPaint);
            }
        }

    // The gear label takes precedence; the alternate-layout captions appear only when showGear is
    // off.
    if(showGear){
        drawScaledText(gearLabel, gearRect.right + (gearRect.left - gearRect.right) / 2.0f, gearRect.bottom + 0.05f, 0.9f/aspectRatio , canvas, infoTextPaint);
    } else if (useAltLayout) {
        // Fixed face positions: captions for the two readings at 0.392 and 0.626, the centre label
        // at 0.52, and the units of gauges 0 and 1 near the top and bottom.
        drawScaledText(pressureLabel, 0.5f, 0.392f, 1 / aspectRatio, canvas, infoTextPaint);
        drawScaledText(temperatureLabel, 0.5f, 0.626f, 1 / aspectRatio, canvas, infoTextPaint);
        drawScaledText(frontLabel, 0.5f, 0.52f, 1 / aspectRatio, canvas, locTextPaint);
        drawScaledText(unitLabels[0], 0.5f, 0.182f, 1 / aspectRatio, canvas, infoTextPaint);
        drawScaledText(unitLabels[1], 0.5f, 0.836f, 1 / aspectRatio, canvas, infoTextPaint);
    }
}

    /**
     * Redraws the static layer at the current size; called from applyConfig and onSizeChanged.
     */
    private void rebuildCache() {

        if (cacheBitmap != null) {
            //Release the previous bitmap before creating a new one
            cacheBitmap.recycle();
            // Clearing the field matters: if the size is zero or allocation fails, onDraw finds
            // null and skips drawing instead of using a recycled bitmap.
            cacheBitmap = null;
        }
        try {
            int width = getWidth(),
                    height = getHeight();

            // Before layout the size is 0, so no cache is built here; onSizeChanged builds it
            // later.
            if (width * height == 0) return;

            // Width over height; the text helpers receive 1/aspectRatio as their horizontal glyph
            // scale.
            aspectRatio = (float) width / (float) height;
            cacheBitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(cacheBitmap);
            float d = Math.min(width, height);
            // From here on, 1.0 equals min(width, height), the same frame onDraw sets up.
            canvas.scale(d, d);

            drawFace(canvas);
            drawValueLabels(canvas);
            // drawTicks also fills arcSweeps; with ticks off, arcSweeps keeps the zeros
            // allocateArrays gave it.
            if (showTicks) drawTicks(canvas);
        }
        
        catch (OutOfMemoryError e) { mainActivity.reportOutOfMemory("GAUGM"); }
    }

    /**
     * Draws the fill of each initialised gauge from currentValues but its number from
     * targetValues, so the text jumps while the arc eases toward it.
     */
    private void drawArcs(Canvas canvas) {
        float startOffset;
        float localSweep;
        float totalSweep = sweepAngle + gapAngle;
        for(int i = 0; i < gaugeCount; i++) {
            if (needleInitialized[i]) {
                // Sweep from the minimum, minus the sweep up to zero, clamped to the arc: with min
                // -20, max 60 and sweep 80, the value 30 gives 50 - 20 = 30 degrees.
                localSweep = valueToSweep(currentValues[i], i);
                if (localSweep < 0) localSweep = 0;
                localSweep -= arcSweeps[i];
                if (localSweep > sweepAngle)
                    localSweep = sweepAngle;
                // Every arc except the last grows clockwise from its start; the last is anchored
                // at its far end and drawn with a negative sweep, matching the reversed labels in
                // drawScaleLabels.
                if (i < gaugeCount - 1) {
                    // Each arc starts totalSweep further along; adding 90 converts the
                    // bottom-based startAngle to drawArc's zero at three o'clock.
                    startOffset = startAngle + (totalSweep * i) + 90f;
                    canvas.drawArc(arcRect, startOffset + arcSweeps[i], localSweep, true, arcPaints[i]);
                }
                else {
                    startOffset = startAngle + (totalSweep * i) + sweepAngle + 90f;
                    canvas.drawArc(arcRect, startOffset, -localSweep, true, arcPaints[i]);
                }
            }
            String value = String.format(valueFormats[i], targetValues[i]);
            if((valueVisibility & (1 << i)) > 0) {
                // Right-aligned to end 0.020 left of the unit text measured in drawValueLabels.
                drawScaledText(value, valueRects[i].right - labelWidths[i] - 0.020f, valueRects[i].bottom - 0.018f, 0.9f/aspectRatio, canvas, meterTextPaint);
            }
        }
        if (showGear){
            String gearDsp = String.valueOf(displayIndex);
            drawScaledText(gearDsp, gearRect.left + 0.06f, gearRect.bottom, 1/aspectRatio, canvas, gearMode ? gearTextPaint : grayTextPaint);
        }
    }

    /**
     * Rim first, then the face gradient, which fades to transparent near its edge so the rim shows
     * as a ring.
     */
    private void drawFace(Canvas canvas) {
        if (showFace)
        {   canvas.drawOval(faceRect, rimPaint);
            canvas.drawOval(faceRect, facePaint);
        }
    }
    //Drawing methods (static)

    private Paint getDefaultFacePaint() {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A radius of 0.5 covers faceRect; the fully transparent last stop is what leaves the
        // outer ring of rimPaint visible.
        p.setShader(new RadialGradient(0.5f, 0.5f, faceRect.width() / 2.0f,
                new int[]{Color.rgb(0, 45, 80), Color.rgb(5, 30, 54), Color.rgb(0, 25, 45), Color.argb(0, 0, 25, 45)},
                new float[]{0.5f, 0.94f, 0.97f, 0.99f} , Shader.TileMode.MIRROR));

        return p;
    }

    private Paint getDefaultOuterRimPaint() {
        LinearGradient lingrad = new LinearGradient(faceRect.left,
                faceRect.top, faceRect.left, faceRect.bottom,
                Color.rgb(240, 240, 240), Color.rgb(120, 120, 120),
                Shader.TileMode.REPEAT);
        // The texture is decoded on each call; initPaints makes one call.
        Bitmap rimBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.light_alu);
        BitmapShader bitmapShader = new BitmapShader(rimBitmap,
                Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        Matrix matrix = new Matrix();
        // Maps one copy of the bitmap onto the unit square, since all drawing uses 0-1
        // coordinates.
        matrix.setScale(1f / rimBitmap.getWidth(), 1f / rimBitmap.getHeight());
        bitmapShader.setLocalMatrix(matrix);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Multiply darkens the texture with the light-to-dark vertical gradient.
        p.setShader(new ComposeShader(lingrad, bitmapShader, PorterDuff.Mode.MULTIPLY));
        p.setFilterBitmap(true);
        return p;
    }

    private Paint getDefaultScreenMeterPaint() {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.rgb(192, 192, 192));
        p.setStrokeWidth(0.005f);
        return p;
    }

    private Paint getDefaultTextGearPaint() {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        p.setColor(gearColor);
        p.setStyle(Paint.Style.FILL);
        p.setStrokeWidth(0.005f);
        p.setTextSize(gearTextSize);
        p.setTextAlign(Paint.Align.CENTER);
        p.setTypeface(Typeface.DEFAULT_BOLD);
        return p;
    }

    private Paint getDefaultTextGrayPaint() {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        p.setColor(grayColor);
        p.setStyle(Paint.Style.FILL);
        p.setStrokeWidth(0.005f);
        p.setTextSize(gearTextSize);
        p.setTextAlign(Paint.Align.CENTER);
        p.setTypeface(Typeface.DEFAULT_BOLD);
        return p;
    }
    private Paint getDefaultTextInfoPaint() {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        p.setColor(infoColor);
        p.setStyle(Paint.Style.FILL);
        p.setStrokeWidth(0.005f);
        p.setTextSize(infoTextSize);
        p.setTextAlign(Paint.Align.CENTER);
        return p;
    }

    private Paint getDefaultTextLocPaint() {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        p.setColor(grayColor);
        p.setStyle(Paint.Style.FILL);
        p.setStrokeWidth(0.005f);
        p.setTextSize(locTextSize);
        p.setTextAlign(Paint.Align.CENTER);
        return p;
    }

    private Paint getDefaultTextMeterPaint() {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        p.setColor(meterColor);
        p.setStyle(Paint.Style.FILL);
        p.setStrokeWidth(0.005f);
        p.setTextSize(meterTextSize);
        p.setTextAlign(Paint.Align.RIGHT);
        p.setTypeface(Typeface.DEFAULT_BOLD);
        return p;
    }

    /**
     * Size 20 is not a drawing size: this paint only measures text, and the widths are rescaled
     * through baseTextSize.
     */
    private Paint getDefaultTextRefPaint() {
        int flags = Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG;
        Paint p = new Paint(flags);
        p.setColor(refColor);
        p.setStyle(Paint.Style.FILL);
        p.setTextSize(refTextSize);
        p.setTextAlign(Paint.Align.CENTER);
        return p;
    }

    private Paint getDefaultTextUnitPaint() {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        p.setColor(refColor);
        p.setStyle(Paint.Style.FILL);
        p.setStrokeWidth(0.005f);
        p.setTextSize(unitTextSize);
        p.setTextAlign(Paint.Align.RIGHT);
        return p;
    }

    /**
     * One paint per zone colour, indexed by zoneIndex in drawAltArcs.
     */
    private Paint[] getDefaultTextWheelPaint() {
        Paint res[]=new Paint[5];

        for(int i=0;i<5;i++)
        {
            res[i]=new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
            res[i].setColor(wheelColors[i]);
            res[i].setStyle(Paint.Style.FILL);
            res[i].setStrokeWidth(0.005f);
            res[i].setTextSize(wheelTextSize);
            res[i].setTextAlign(Paint.Align.CENTER);
            res[i].setTypeface(Typeface.DEFAULT_BOLD);
        }

        return res;
    }

    /**
     * Draws every tick by rotating the canvas about the centre and drawing the same line at the
     * top, so the running rotation must retrace each arc and gap exactly.
     */
    private void drawTicks(Canvas canvas)
    {
        canvas.save();
        canvas.rotate(startRotation, 0.5f, 0.5f);
        float shLin, lnLin = 0, tickSweep;

        for (int i = 0, j; i < gaugeCount; i++) {
            tickSweep = 0;
            // The count includes both ends: 5 labelled steps with 2 subdivisions give 11 ticks
            // over 10 intervals.
            int ticksPerArc = (tickCounts[i] * subdivisions) + 1;
            shLin = arcRect.top + 0.015f;
            lnLin = arcRect.top + 0.035f;
            Paint tPaint = tickPaint;
            for (j = 0; j < ticksPerArc; ++j) {
                // A tick at a multiple of the labelled step gets the long line (to 0.035); the
                // others get the short one (to 0.015).
                float target = (0 == (tickValue(j, i) % ((maxValues[i] - minValues[i])
                        / tickCounts[i])))
                        ? lnLin
                        : shLin;

                canvas.drawLine(0.5f, arcRect.top, 0.5f,  target, tPaint);
                // No rotation after the final tick, so the canvas sits on the arc's end before the
                // gap is added.
                if (j < ticksPerArc - 1) canvas.rotate(subTickAngles[i], 0.5f, 0.5f);
            }

            canvas.rotate(gapAngle, 0.5f, 0.5f);
            // Sweep from the minimum to zero: min -20, max 60 and sweep 80 give 20 degrees, while
            // ranges starting at or above zero give 0.
            tickSweep = valueToSweep(0, i);
            arcSweeps[i] = (tickSweep > 0) ? tickSweep : 0;
        }
        canvas.restore();
        // Called after restore because labels are placed by trigonometry in the unrotated frame.
        drawScaleLabels(canvas);
    }

    /**
     * Draws text at 1000 times the paint's size under a matching 1/1000 scale, so the paint never
     * works with a size like 0.03. The x scale is aRatio/1000 and xPos is divided by aRatio, so
     * the anchor still lands at xPos while glyphs narrow by aRatio; xPos 0.5 with aRatio 1 draws
     * at 500.
     */
    private void drawScaledText(String text, float xPos, float yPos, float aRatio, Canvas cCanvas, Paint fPaint) {
        float corFactor = fPaint.getTextSize();
        fPaint.setTextSize(corFactor*1000);
        cCanvas.save();
        cCanvas.scale(aRatio/1000, 0.001f);
        cCanvas.drawText(text, xPos*1000/aRatio, yPos*1000, fPaint);
        cCanvas.restore();
        // Restores the shared paint's size, which every caller relies on staying unchanged.
        fPaint.setTextSize(corFactor);
    }

    /**
     * Places each labelled value around the face using the sine and cosine of an angle that walks
     * the same steps as drawTicks.
     */
    private void drawScaleLabels (Canvas canvas) {
        // Axis numbering
        final Paint tickPaint = this.tickPaint;
        // Label angle, starting at the first tick
        float ang = 270 - startAngle;
        // The tick paint's size, 0.045, used both to scale measured widths and to push labels down
        // from the top edge.
        float corFactor = tickPaint.getTextSize();

        for(int i = 0; i < gaugeCount; i++) {
            // With exactly two gauges, the first labels every tick with one decimal, on a slightly
            // smaller radius.
            boolean everyFifth = 2 == gaugeCount && 0 == i;
            boolean isLast = i == (gaugeCount - 1);
            int ticksPerArc = (tickCounts[i] * subdivisions) + 1;

            for(int j = 0;j < ticksPerArc; ++j) {
                // The last arc counts down, matching its fill drawn from the far end.
                int tickIdx = isLast ? (ticksPerArc - j - 1) : j;
                float value = tickValue(tickIdx, i);

                if(everyFifth | (0 == (value % ((maxValues[i] - minValues[i]) / tickCounts[i])))) {
                    // tickValue is an offset from the minimum, so the shown number adds minValues.
                    float text = value + minValues[i];
                    float textWidth = refTextPaint.measureText(formatInt(text)) * corFactor / baseTextSize;
                    // A point at 0.85 of the radius, shifted toward the centre by half the text
                    // width times cos, so side labels stay clear of the ticks.
                    float xPos = (1f + (float) Math.cos(Math.toRadians(ang)) * (everyFifth ? 0.82f : 0.85f)) / 2f
                            - (float) Math.cos(Math.toRadians(ang)) * textWidth * 0.5f;
                    float sinAng = (float) Math.sin(Math.toRadians(ang));
                    // lift runs from 0 at the top (sin 1) to 1 at the bottom (sin -1). At ang 90,
                    // y = 0.045/1.5 + 0.076 = 0.106; at ang 270, y = 1 - 0.076 = 0.924; at the
                    // sides, y = 0.515.
                    float lift = (sinAng - 1f) * -0.5f;
                    float yPos = (1f - lift) * (corFactor / 1.5f) + (0.076f * sinAng + lift);

                    drawScaledText(String.format(everyFifth ? "%1.1f": "%1.0f", text), xPos, yPos, 1 / aspectRatio, canvas, tickPaint);
                }
                if (j < ticksPerArc - 1) ang -= subTickAngles[i];
            }
            // The same gap drawTicks rotates through between arcs.
            ang -= gapAngle;
        }
    }

    /**
     * Alternate layout: textured altArcPaints for the fills and large zone-coloured readings.
     * sideRects has two entries, so this path needs at most two gauges.
     */
    private void drawAltArcs (Canvas canvas) {
        float startOffset, localSweep;
        float totalSweep = sweepAngle + gapAngle;
        // With live data, exact zeros are shown as dashes.
        boolean displayTxt = MainActivity.liveData;
        int textColor = 0;

        for (int i = 0; i < gaugeCount; i++) {
            float value = targetValues[i];
            // A negative target hides the reading: the arc and text use 0 instead of the animated
            // value.
            if (value >= 0) value = currentValues[i];
            else value = 0;
            if (value < 0) value = 0;
            // Location of needle arc
            if (needleInitialized[i]) {
                localSweep = valueToSweep(value, i);
                if (localSweep < 0) localSweep = 0;
                localSweep -= arcSweeps[i];
                if (localSweep > sweepAngle)
                    localSweep = sweepAngle;
                if (i < gaugeCount - 1) {
                    startOffset = startAngle + (totalSweep * i) + 90f;
                    canvas.drawArc(arcRect, startOffset + arcSweeps[i], localSweep, true, altArcPaints[i]);
                } else {
                    startOffset = startAngle + (totalSweep * i) + sweepAngle + 90f;
                    canvas.drawArc(arcRect, startOffset, - localSweep, true, altArcPaints[i]);
                }
            }

            // Unlike drawArcs, this text follows the animated value.
            String sValue = String.format(valueFormats[i], value);
            textColor = 0;

            // Zero readings are shown as dashes
            if (displayTxt)
            {
                // Every zero digit becomes a dash, so "%1.2f" turns "0.00" into "-.--"; the colour
                // index stays 0.
                if (0 == value) sValue = sValue.replace("0", "-");
                else textColor = zoneIndex(value, i);
            }
            else if (value > 0)
            {
                textColor = zoneIndex(value, i);
            }

            RectF rect = sideRects[i];
            // Only left and bottom are used, as the anchor of centred text.
            drawScaledText(sValue, rect.left, rect.bottom, 0.9f/aspectRatio, canvas, wheelTextPaints[textColor]);
        }
    }

    /**
     * Linear map from value to degrees along one arc: min 0, max 100, sweep 70 and value 50 give
     * 35; values below the minimum give negative sweeps.
     */
    private float valueToSweep(float value, int i) {
        return (value - minValues[i]) * sweepAngle / (maxValues[i] - minValues[i]);
    }

    /**
     * Maps a reading to a wheelTextPaints index. Gauge 0 uses the float pressure limits: 4 at or
     * beyond the outer limits, 3 inside the inner pair, otherwise 2, so 2.4 gives 3 and 1.9 gives
     * 2. Other gauges truncate to int and use the temperature ticks: 20 gives 1, 40 gives 2, 50
     * gives 3 and 90 gives 4.
     */
    private int zoneIndex(float value,  int i) {
        int intValue = (int) value;
        if(i == 0){
            if ((value <= zoneLimits[0]) | (value >= zoneLimits[3])) return 4;
            if ((value >= zoneLimits[1]) && (value <= zoneLimits[2])) return 3;
            if (value >= zoneLimits[0]) return 2;
            return 0;
        } else {
            if ((intValue <= zoneTicks[0])) return 1;
            if ((intValue >= zoneTicks[3])) return 4;
            if ((intValue >= zoneTicks[1]) && (intValue <= zoneTicks[2])) return 3;
            if (intValue >= zoneTicks[0]) return 2;
            return 0;
        }
    }

    /**
     * The gradient is transparent inside 0.93 of the arc radius and opaque from 0.96 to 0.99, so
     * the pie-slice drawArc shows only as a band near the rim. Colour digits 0-4 pick the band;
     * any other digit returns a paint without a shader.
     */
    private Paint createWheelPaint(int colortype) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        RadialGradient radgrad;
        switch (colortype){
            case 1:

                radgrad = new RadialGradient(0.5f, 0.5f, arcRect.width() / 2.0f,
                        new int[]{Color.argb(0, 252, 252, 30),  Color.argb(240, 252, 252, 30), Color.argb(240, 176, 176, 20)},
                        new float[]{0.93f, 0.96f, 0.99f}, Shader.TileMode.MIRROR);


                break;
                case 2:

                    radgrad = new RadialGradient(0.5f, 0.5f, arcRect.width() / 2.0f,
                            new int[]{Color.argb(0, 18, 30, 252),  Color.argb(240, 18, 30, 252), Color.argb(240, 10, 20, 176)},
                            new float[]{0.93f, 0.96f, 0.99f}, Shader.TileMode.MIRROR);

                    break;
                case 0:

                    radgrad = new RadialGradient(0.5f, 0.5f, arcRect.width() / 2.0f,
                            new int[]{Color.argb(0, 18, 252, 30),  Color.argb(240, 18, 252, 30), Color.argb(240, 10, 176, 20)},
                            new float[]{0.93f, 0.96f, 0.99f}, Shader.TileMode.MIRROR);

                    break;
                case 3:

                    radgrad = new RadialGradient(0.5f, 0.5f, arcRect.width() / 2.0f,
                            new int[]{Color.argb(0, 252, 144, 30),  Color.argb(240, 252, 144, 30), Color.argb(240, 176, 100, 20)},
                            new float[]{0.93f, 0.96f, 0.99f}, Shader.TileMode.MIRROR);

                    break;
                case 4:
                    radgrad = new RadialGradient(0.5f, 0.5f, arcRect.width() / 2.0f,
                            new int[]{Color.argb(0, 252, 252, 252),  Color.argb(240, 252, 252, 252), Color.argb(240, 176, 176, 176)},
                            new float[]{0.93f, 0.96f, 0.99f}, Shader.TileMode.MIRROR);
                    break;
                default:
                    return p;
        }

        p.setShader(radgrad);
        return p;
    }

    /**
     * Textured paint for the alternate layout: a white radial band multiplied with a bitmap, the
     * front_press texture for gauge 0 and wheel_temp for the rest. On API 23 exactly it fills with
     * the band starting at 0.96; on other versions it strokes with the band from 0.92.
     */
    private Paint createArcPaint(int  gaugeIndex) {

        boolean marshmallow = sdkVersion == Build.VERSION_CODES.M;
        RadialGradient radgrad;
        BitmapShader textureShader;
        radgrad = new RadialGradient(0.5f, 0.5f, arcRect.width() / 2.0f,
                new int[]{Color.argb(0, 252, 252, 252),  Color.argb(240, 252, 252, 252), Color.argb(240, 252, 252, 252)},
                new float[]{marshmallow? 0.96f: 0.92f, marshmallow?0.96f: 0.94f, 0.99f}, Shader.TileMode.MIRROR);
        Bitmap texture = BitmapFactory.decodeResource(getResources(),gaugeIndex == 0? R.drawable.front_press: R.drawable.wheel_temp);
        textureShader = new BitmapShader(texture, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        Matrix matrix = new Matrix();
        matrix.setScale( 1f/ texture.getWidth(), 1f / texture.getHeight());
        textureShader.setLocalMatrix(matrix);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStrokeWidth(0.008f);
        p.setStyle(marshmallow ? Paint.Style.FILL : Paint.Style.STROKE);
        p.setShader(new ComposeShader(radgrad, textureShader, PorterDuff.Mode.MULTIPLY));
        p.setFilterBitmap(true);

        return p;
    }

    //Auxiliary methods

    private float tickValue(int i, int arcIndex) {
        // Offset of tick i from the gauge minimum: a step of 20 with 2 subdivisions puts tick 3 at
        // 30.
        return i * (tickStepValues[arcIndex] / subdivisions);
    }

    private void initialize() {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        sdkVersion = Build.VERSION.SDK_INT;
        // Rects come before paints: the face and rim paints read faceRect, and applyConfig builds
        // arc paints from arcRect.
        initRects();
        initPaints();
        applyConfig();
    }

    private void initRects() {
        faceRect = new RectF(0f, 0f, 1f, 1f);
        gearRect = new RectF(0.44f, 0.66f, 0.56f, 0.78f);
        // With rimInset 0.02, the arcs span 0.02 to 0.98.
        arcRect = new RectF(faceRect.left + rimInset, faceRect.top + rimInset,
                faceRect.right - rimInset, faceRect.bottom - rimInset);
        valueRects = new RectF[4];
        valueBackRects = new RectF[4];
        // Boxes sit left, top, right and bottom of the face; each back rect is inset by 0.004, so
        // 0.176 becomes 0.18.
        valueRects[0] = new RectF(0.176f, 0.45f, 0.464f, 0.55f);
        valueRects[1] = new RectF(0.356f, 0.22f, 0.644f, 0.32f);
        valueRects[2] = new RectF(0.536f, 0.45f, 0.824f, 0.55f);
        valueRects[3] = new RectF(0.356f, 0.68f, 0.644f, 0.78f);

        valueBackRects[0] = new RectF(0.18f, 0.454f, 0.46f, 0.546f);
        valueBackRects[1] = new RectF(0.36f, 0.224f, 0.64f, 0.316f);
        valueBackRects[2] = new RectF(0.54f, 0.454f, 0.82f, 0.546f);
        valueBackRects[3] = new RectF(0.36f, 0.684f, 0.64f, 0.776f);

        sideRects = new RectF[2];
        // Stored as anchor points (left, bottom), not as ordered rectangles.
        sideRects[0] = new RectF(0.5f, 0.5f, 0.336f, 0.336f);
        sideRects[1] = new RectF(0.5f, 0.5f, 0.78f, 0.78f);
    }

    private void initPaints() {
        bitmapPaint = new Paint();
        bitmapPaint.setFilterBitmap(true);
        // rimPaint exists only if showFace was true at this point, and drawFace uses it under the
        // same flag.
        if (showFace)
            rimPaint = getDefaultOuterRimPaint();
        initTickPaint();
        meterTextPaint = getDefaultTextMeterPaint();
        unitTextPaint = getDefaultTextUnitPaint();
        infoTextPaint = getDefaultTextInfoPaint();
        wheelTextPaints = getDefaultTextWheelPaint();
        locTextPaint = getDefaultTextLocPaint();
        gearTextPaint = getDefaultTextGearPaint();
        grayTextPaint = getDefaultTextGrayPaint();
        facePaint = getDefaultFacePaint();
        screenPaint = getDefaultScreenMeterPaint();
        refTextPaint = getDefaultTextRefPaint();
        // 20, the measuring base for converting widths to other text sizes.
        baseTextSize = refTextPaint.getTextSize();
    }

    /**
     * Rebuilds all per-gauge state from the code strings and layoutCode, zeroes the readings and
     * ends with a cache rebuild, which does nothing until the view has a size.
     */
    private void applyConfig()
    {
        boolean psiMode = MainActivity.milesUnit;
        boolean fahrenheit = MainActivity.tempUnit;

        animMode = MainActivity.needleAnimationMode;
        // For 0x3711 this gives 3 gauges, visibility mask 7, ticks on through 0x10, alternate
        // layout off and the gear box on.
        gaugeCount = ((layoutCode & 0xf000) >> 12);
        valueVisibility = (layoutCode & 0xf00) >> 8;
        showTicks = (layoutCode & 0x10) == 0x10;
        useAltLayout = (layoutCode & 2) == 2;
        showGear = (layoutCode & 1) == 1;

        // Fresh arrays discard previous needle state and leave arcSweeps at zero until the next
        // drawTicks.
        allocateArrays();

        int typeNo, unitNo, labelNo, colorNo;
        for (int i = 0; i < gaugeCount; i++)
        {   final int cnt = i + 1;
            // Reads character i of each code string, so gaugeCount beyond a string's length makes
            // substring throw; non-digits map to -1 and fall back to 0.
            typeNo = "0123456789".indexOf(typeCodes.substring(i, cnt));
            if (typeNo < 0) typeNo = 0;
            // A temperature type on the third gauge follows the Fahrenheit setting
            boolean multi = gaugeCount > 2 && i == 2 && typeNo == 2;
            boolean convert = multi && fahrenheit;
            // Conversion doubles the value range and maps the display limits by *9/5 + 32 in
            // integer math: min -25 becomes -225/5 + 32 = -13 and max 130 becomes 266. Without
            // conversion, *5/5 + 0 leaves them unchanged.
            final int rangeFactor = convert
                    ? 2
                    : 1;
            final int multiplier = convert
                    ? 9
                    : 5;
            final int offset = convert
                    ? 32
                    : 0;

            minValues[i] = defaultMinValues[typeNo] * rangeFactor;
            maxValues[i] = defaultMaxValues[typeNo] * rangeFactor;
            tickCounts[i] = defaultTickCounts[typeNo];
            displayMins[i] = ((defaultDisplayMins[typeNo]*multiplier/5) + offset);
            displayMaxs[i] = ((defaultDisplayMaxs[typeNo]*multiplier/5) + offset);
            valueFormats[i] = defaultValueFormats[typeNo];

            unitNo = "0123456789".indexOf(unitCodes.substring(i, cnt));
            if (unitNo < 0) unitNo = 0;
            // The converted gauge's unit index 2 is replaced by index 7.
            if(multi && unitNo == 2){
                if (fahrenheit){
                    unitNo = 7;
                }
            }
            unitLabels[i] = unitNames[unitNo];
            labelNo = "0123456789".indexOf(labelCodes.substring(i, cnt));
            if (labelNo < 0) labelNo = 0;
            infoNames[i] = meterInfoNames[labelNo];
            colorNo = "0123456789".indexOf(colorCodes.substring(i, cnt));
            if (colorNo < 0) colorNo = 0;
            // The normal paint follows the colour digit; the alternate paint depends only on the
            // gauge position.
            arcPaints[i] = createWheelPaint(colorNo);
            altArcPaints[i] = createArcPaint(i);
            currentValues[i] = 0f;
            targetValues[i] = 0f;
        }
        for (int i = 0; i < zoneLimits.length; ++i) {
            // In PSI mode each limit is multiplied by 14.5, so 1.75 becomes 25.375.
            zoneLimits[i] = defaultZoneLimits[i] * (psiMode ? 14.5f : 1.0f);
        }
        for (int i = 0; i < zoneTicks.length; ++i) {
            zoneTicks[i] = (int) (defaultZoneTicks[i] * ((fahrenheit) ? 1.8f : 1.0f) + ((fahrenheit) ? 32 : 0));
        }
        // computeSteps must run before rebuildCache, because drawTicks reads the step and angle
        // arrays.
        computeSteps();
        invalidate();
        rebuildCache();
    }

    /**
     * Every array is sized by the gaugeCount that applyConfig has just decoded.
     */
    private void allocateArrays() {
        minValues = new float[gaugeCount];
        maxValues = new float[gaugeCount];
        arcSweeps = new float[gaugeCount];
        labelWidths = new float[gaugeCount];
        tickCounts = new int[gaugeCount];
        displayMins = new int[gaugeCount];
        displayMaxs = new int[gaugeCount];
        valueFormats = new String[gaugeCount];
        unitLabels = new String[gaugeCount];
        infoNames = new String[gaugeCount];
        arcPaints = new Paint[gaugeCount];
        altArcPaints = new Paint[gaugeCount];

        targetValues = new float[gaugeCount];
        currentValues = new float[gaugeCount];
        needleVelocities = new float[gaugeCount];
        needleAccelerations = new float[gaugeCount];
        needleLastMoved = new long[gaugeCount];
        needleInitialized = new boolean[gaugeCount];

        for (int i = 0; i < gaugeCount; i++) {
            // -1 marks no timestamp, so the first stepNeedles pass only starts the clock.
            needleLastMoved[i] = -1;
        }
    }

    private void computeSteps() {
        // The rotation that brings a tick drawn at the top onto startAngle, which is counted from
        // the bottom: startAngle 40 gives 220.
        startRotation = (startAngle + 180) % 360;
        tickStepValues = new float[tickCounts.length];
        float[] interTicks = new float[gaugeCount];
        subTickAngles = new float[gaugeCount];

        for (int i = 0; i < gaugeCount; i++) {
            // For type 0, a range of 100 over 5 labels gives a step of 20; with 2 subdivisions and
            // sweep 70 that is 7 degrees per tick.
            tickStepValues[i] = (maxValues[i] - minValues[i]) / tickCounts[i];
            interTicks[i] = tickStepValues[i] / subdivisions;
            subTickAngles[i] = sweepAngle / (tickCounts[i] * subdivisions);
        }
    }

    /**
     * Defaults read later by initRects and initPaints; all sizes are fractions of the unit face.
     */
    private void initDefaults(Context context) {
        rimInset = 0.02f;
        subdivisions = 2;
        slowDamping = 10;
        fastDamping = 4;
        faceColor = defaultFaceColor;
        showFace = true;
        gearColor = Color.GREEN;
        grayColor = Color.GRAY;
        refColor = Color.WHITE;
        meterColor = Color.WHITE;
        infoColor = Color.WHITE;
        wheelColors = defaultWheelColors;
        wheelTextSize = 0.16f;
        gearTextSize = 0.16f;
        refTextSize = 20f;
        unitTextSize = 0.03f;
        infoTextSize = 0.036f;
        locTextSize = 0.06f;
        meterTextSize = 0.087f;
        // Cloned, so the rescaling in applyConfig never changes the static tables.
        zoneLimits = defaultZoneLimits.clone();
        zoneTicks = defaultZoneTicks.clone();
        // These labels are static, so each new instance overwrites them for all instances.
        meterInfoNames = getResources().getStringArray(R.array.meter_info);
        gearLabel = context.getText(R.string.gear).toString();
        pressureLabel = context.getText(R.string.pressure).toString();
        temperatureLabel = context.getText(R.string.temperature).toString();
        frontLabel = context.getText(R.string.front).toString();
    }

    private void initTickPaint() {
        tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        tickPaint.setColor(faceColor);
        tickPaint.setStyle(Paint.Style.FILL);
        tickPaint.setStrokeWidth(0.005f);
        // Label size 0.045 of the face, which drawScaleLabels also reads for positioning.
        tickPaint.setTextSize(0.045f);
        tickPaint.setTypeface(Typeface.SANS_SERIF);
        tickPaint.setTextAlign(Paint.Align.CENTER);
    }

    //Interface configurators and interaction methods

    private String overlayCodes (String input, String replacement) {
        // Overwrites the leading characters of input with replacement, so "0124" with "31" gives
        // "3124"; a longer replacement extends the result.
        StringBuilder output = new StringBuilder(input);
        for (int i = 0; i < replacement.length(); i++)
            output.replace(i, i + 1, replacement.substring(i, i + 1));
        return output.toString();
    }


    public void setTargetValue(float value, int i, boolean animate) {
        // Clamps to the display range: for type 0 (0 to 108), a value of 120 becomes 108.
        if (value < displayMins[i])
            targetValues[i] = displayMins[i];
        else if (value > displayMaxs[i])
            targetValues[i] = displayMaxs[i];
        else targetValues[i] = value;
        // From now on, this gauge's arc is drawn.
        needleInitialized[i] = true;
        animateNeedles = animate;
        // Ends any setDisplayMode sweep, so the needle moves with slowDamping.
        animating = false;
        invalidate();
    }

    /**
     * Draws the cached face at pixel scale, then switches to unit scale for the dynamic parts.
     * Stepping comes after drawing, so each frame shows the previous step's position, and it runs
     * only in animation modes 1 and 2.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        boolean available = drawCachedFace(canvas);
        if (!available) {
            return;
        }
        float d = Math.min(getWidth(), getHeight());
        canvas.scale(d, d);

        if (useAltLayout) drawAltArcs(canvas);
        else drawArcs(canvas);
        if ((animMode == 1) | (animMode == 2))
            if (MainActivity.liveData | animating | animateNeedles) stepNeedles();
    }

    /**
     * Takes whatever size is offered, as decided in chooseSize.
     */
    @Override
    protected void onMeasure(int pWidthMeasureSpec, int pHeightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(pWidthMeasureSpec);
        int heightMode = MeasureSpec.getMode(pHeightMeasureSpec);
        int widthSize = MeasureSpec.getSize(pWidthMeasureSpec);
        int heightSize = MeasureSpec.getSize(pHeightMeasureSpec);
        int chosenWidth = chooseSize(widthMode, widthSize);
        int chosenHeight = chooseSize(heightMode, heightSize);
        setMeasuredDimension(chosenWidth, chosenHeight);
    }

    /**
     * state must be the Bundle built by onSaveInstanceState; the restored arrays replace the ones
     * allocateArrays made, including their lengths.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        final Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("superState"));
        needleInitialized = bundle.getBooleanArray("needleInitialized");
        needleVelocities = bundle.getFloatArray("needleVelocity");
        needleAccelerations = bundle.getFloatArray("needleAcceleration");
        needleLastMoved = bundle.getLongArray("needleLastMoved");
        currentValues = bundle.getFloatArray("currentValue");
        targetValues = bundle.getFloatArray("targetValue");
    }

    /**
     * Saves the superclass state and the needle arrays under the keys onRestoreInstanceState reads
     * back.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final Bundle bundle = new Bundle();
        bundle.putParcelable("superState", superState);
        bundle.putBooleanArray("needleInitialized", needleInitialized);
        bundle.putFloatArray("needleVelocity", needleVelocities);
        bundle.putFloatArray("needleAcceleration", needleAccelerations);
        bundle.putLongArray("needleLastMoved", needleLastMoved);
        bundle.putFloatArray("currentValue", currentValues);
        bundle.putFloatArray("targetValue", targetValues);
        return bundle;
    }

    /**
     * The first call with a real size creates the cache, since earlier rebuilds found an area of
     * 0.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        rebuildCache();
    }

    /**
     * Needs at least five strings: four code overlays, then the hex layout word. The layout's
     * gauge count selects the angle tables, so it must be 2 to 4. The arcs are centred on the
     * table's base angle: three gauges give gap 20, sweep 80 and startAngle 180 - (240 + 40)/2 =
     * 40; two give 270 - (290 + 35)/2 = 107.5.
     */
    public void setInterface(String[] hexIface) {
        if (hexIface.length < 5) return;
        typeCodes = overlayCodes(typeCodes, hexIface[0]);
        unitCodes = overlayCodes(unitCodes, hexIface[1]);
        labelCodes = overlayCodes(labelCodes, hexIface[2]);
        colorCodes = overlayCodes(colorCodes, hexIface[3]);
        layoutCode = parseHex(hexIface[4]);
        int nGauge = (layoutCode & 0xf000) >> 12;
        gapAngle = gapAngles[nGauge-2];
        sweepAngle = sweepAngles[nGauge-2];
        startAngle = startAngles[nGauge-2] - ((nGauge * sweepAngle) + (gapAngle * (nGauge - 1))) / 2;
        applyConfig();
    }

    public void setGearValue(int gear) {
        displayIndex = gear;
        invalidate();
    }

    /**
     * Sends every needle to a common end point: gearMode targets the display maxima and shows 6;
     * otherwise the minima when maxOrMin is set, or 0, and the digit shows 0. animating selects
     * fastDamping and, in animation modes 1 and 2, keeps onDraw stepping until gauge 0 settles on
     * zero.
     */
    public void setDisplayMode (boolean gearMode, boolean maxOrMin) {
        float newTarget;
        for (int i = 0; i < gaugeCount; i++)
        {
            newTarget = (gearMode) ? displayMaxs[i] : ((maxOrMin) ? displayMins[i] : 0);
            targetValues[i] = newTarget;
            needleInitialized[i] = true;
        }
        this.gearMode = gearMode;
        displayIndex = gearMode ? 6 : 0;
        animating = true;
        invalidate();
    }
}

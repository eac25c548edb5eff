/*
 * Draws two horizontal gauges, each split into red, amber, green, amber and red bands, with
 * markers for three live angle readings and a status line that judges them. All drawing happens in
 * a unit coordinate space, made by scaling the canvas to the view's width and height. The fixed
 * bands and their labels are painted once per size change into a cached bitmap; onDraw copies that
 * bitmap and then adds the markers and status. Readings arrive through updateValue, which stores
 * them in values[8..10], and the static mode field carries a dimmed waiting state from updateValue
 * into the next onDraw.
 */
package com.ixtario;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class ExhaustView extends View {
	static MainActivity mainActivity;
	static ExhaustActivity exhaustActivity;
	private float aspectRatio;
	private int defaultColor;
	private float barTextSize;
	private float posTextSize;
	private float labelTextSize;
	private Bitmap bitmap;
	private Bitmap currentBitmap;
	private Paint bitmapPaint;
	private Paint textBarPaint;
	private Paint textPosPaint;
	private Paint[] statusPaints;
	private Paint[] linePaints;
	private RectF bounds;
	/**
	 * Indices 0–3 are band limits of the upper gauge and 4–7 of the lower one; 8 and 9 are live
	 * readings on the upper gauge and 10 on the lower. updateValue writes only slots 8–10.
	 */
	public int[] values;
	/**
	 * Width in degrees of each gauge including its margins, set by drawScales and reused by onDraw
	 * so markers land on the same scale as the bands.
	 */
	private float []spans;
	/**
	 * Static, so shared by all instances. -1 means draw dimmed and show the waiting text on the
	 * next draw; 0–4 index statusPaints and pick the status text.
	 */
	private static int mode;
	private Context context;
	private int sdkVersion;
	private final static int redColor = Color.argb(240, 255, 36, 36);
    private final static int amberColor = Color.argb(240, 255, 200, 0);
    private final static int greenColor = Color.argb(240, 18, 252, 36);	

	public ExhaustView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ExhaustView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;		
		initDefaults(context);
		initView();
	}

	private boolean drawCachedBitmap(Canvas canvas) {
		boolean drawn = false;
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
			drawn = true;
		}
		return drawn;
	}
	
	private void drawScales(Canvas canvas) {
		// The upper gauge runs from values[0]-10 to values[3]+10. With the defaults that is
		// 110..250, span 140, so 120 sits at 10/140≈0.071, 130 at 0.143, 230 at 0.857 and 240 at
		// 0.929. The fifth segment is forced to end at 1, and each segment starts where the
		// previous one ended, drawn with linePaints[i].
		spans = new float[2];
		drawScaledText(context.getText(R.string.cable_positions).toString(), (float) 0.5,
				       (float) 0.16, 1 / aspectRatio, canvas, textBarPaint);
		float min = values[0] - 10;
		float max = values[3] + 10;
		float pos0 = 0;
		float pos1 = 0;
		spans[0] = max - min;
		for (int i=0; i < 5; i++) {
			float pos = (values[i] - min) / spans[0];
			if (i == 4) {
				pos = 1;
			} else {
				// Upper labels are shown offset by 135, so 120 prints as -15° and 240 as 105°.
				drawScaledText(String.valueOf(values[i] -135).concat("\u00B0"),
						       pos, (float) 0.24, 1 / aspectRatio, canvas, textPosPaint);
			}
			canvas.drawLine(pos0, 0.28f, pos, 0.28f, linePaints[i]);
			pos0 = pos;
		}	
		drawScaledText(context.getText(R.string.cable_span).toString(), (float) 0.5,
			           (float) 0.54, 1 / aspectRatio, canvas, textBarPaint);
		// The lower gauge uses a margin of 5. The defaults give 55..85, span 30, with limits at
		// 0.167, 0.333, 0.667 and 0.833; its labels show raw degrees.
		min = values[4] - 5;
		max = values[7] + 5;
		spans[1] = max - min;
		for (int i=4; i<9; i++ ) {
			float pos = (values[i] - min) / spans[1];
			if (i == 8) {
				pos = 1;
			} else {
				drawScaledText(String.valueOf(values[i])
						       .concat("\u00B0"),
						       pos, (float) 0.62, 1 / aspectRatio, canvas, textPosPaint);
			}
			canvas.drawLine(pos1, 0.66f, pos, 0.66f, linePaints[i - 4]);
			pos1 = pos;
		}
	}
	
	private void drawScaledText(final String s, 
			                    float x, 
			                    final float y, 
			                    final float xScale, 
			                    final Canvas canvas, 
			                    final Paint paint) {
		// The text size is enlarged 1000-fold while the canvas shrinks by the same factor, so
		// glyphs are laid out at tens of units instead of a fraction of one. xScale
		// (1/aspectRatio) also narrows x so a wide view does not stretch the text. x is divided by
		// xScale so it still lands at its unit position: with aspect 2, x=0.5 is drawn at 1000 and
		// maps back to 1000×0.5/1000=0.5. The original size is restored because these paints are
		// shared.
		final float textSize = paint.getTextSize();
		paint.setTextSize(textSize  * 1000);
		canvas.save();
		canvas.scale(xScale /1000, 1f /1000);
		canvas.drawText(s, x * 1000 / xScale, y * 1000, paint);
		canvas.restore();
		paint.setTextSize(textSize);
	}
	
	private void rebuildBitmap() {
		// The old cache is recycled first, so a view with zero width or height ends up with no
		// bitmap and onDraw draws nothing.
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		try {
			final int w = getWidth();
			final int h = getHeight();
			if (w * h == 0) {
				return;
			}
			aspectRatio = (float) w / h;
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(bitmap);
			// From here on, canvas units are fractions of the view, which drawScales and the small
			// paint sizes assume.
			canvas.scale(w, h);
			currentBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.current);
			drawScales(canvas);
		} catch (OutOfMemoryError e) {
			mainActivity.reportOutOfMemory("DASH");
		}
	}
	
	private Paint createLinePaint(int range) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); 
		paint.setStyle(Paint.Style.STROKE); 
		// The stroke width is in unit space, so it grows with the view.
		paint.setStrokeWidth((float)0.04);
		switch(range) {
		case 0:
			paint.setColor(redColor);
			break;
		case 1:
			paint.setColor(amberColor);
			break;
		case 2:
			paint.setColor(greenColor);
			break;
		case 3:
			paint.setColor(amberColor);
			break;
		case 4:
			paint.setColor(redColor);
			break;			
		}
		return paint;
	}
	
	private Paint createLabelPaint(int range) {
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth((float) 0.005);
		paint.setTextSize(labelTextSize);
		// Indexed by mode: 0 (waiting) is white, 1 (correct) is green, and 2–4 are red.
		switch(range) {
		case 0:
			paint.setColor(Color.WHITE);
			break;
		case 1:
			paint.setColor(greenColor);
			break;
		case 2:
		case 3:
		case 4:
			paint.setColor(redColor);
			break;
		}
		return paint;
	}	
	
	private Paint getDefaultTextBarPaint() {
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth((float) 0.005);
		paint.setColor(defaultColor);
		paint.setTextSize(barTextSize);
		return paint;
	}
	
	private Paint getDefaultTextPosPaint() {
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth((float) 0.005);
		paint.setColor(defaultColor);
		paint.setTextSize(posTextSize);
		return paint;
	}
	
	private void initView() {
		sdkVersion = Build.VERSION.SDK_INT;
		if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}		
		initArrays();	
	}
	
	private void initPaints() {
		bitmapPaint = new Paint();
		bitmapPaint.setFilterBitmap(true);
		textBarPaint = getDefaultTextBarPaint();
		textPosPaint = getDefaultTextPosPaint();
		for (int i=0; i<5; i++ ) {
			linePaints[i] = createLinePaint(i);
		}
		for (int i=0; i<5; i++ ) {
			statusPaints[i] = createLabelPaint(i);
		}
	}
	
	private void initArrays() {
		statusPaints = new Paint[5];
		linePaints = new Paint[5];
		// Defaults for the band limits. The last three slots hold the live readings; at 0 they
		// fall outside both gauges, so no marker shows until data arrives.
		values = new int [] { 120, 130, 230, 240, 60, 65, 75, 80, 0, 0, 0};
		initPaints();			
	}
	
	public static void setMainActivity(MainActivity activity) {
		mainActivity = activity;
	}
	
	private void initDefaults(Context ctx) {
		defaultColor = Color.WHITE;
		barTextSize = 0.035f;
		posTextSize = 0.030f;
		labelTextSize = 0.05f;
	}
	
	public void setExhaustActivity(ExhaustActivity activity) {
		exhaustActivity = activity;
	}
	
	public void updateValue(final int entry, int val) {
		// A negative entry closes the hosting activity instead of storing a value.
		if (entry < 0) {			
			exhaustActivity.finish();
			return;
		}
		// Entry 16 only requests the dimmed waiting display and stores nothing. Every other entry
		// must be 0–2, since entry+8 indexes the 11-slot array.
		if (entry == 16) {
			mode = -1;			
		} else {
			// The raw value is scaled from 0–255 to degrees, so 128 becomes 180 and 64 becomes 90.
			val = Math.round(val * 360f / 256f);
			values[entry + 8] = val;	
		}
		// A new reading for entry 2 ends the waiting state, so the next draw evaluates the status.
		if (entry == 2) {
			mode = 0;
		}
		// Entries 0 and 1 are only stored, and the redraw for entry 2 shows all three readings.
		// postInvalidate lets this be called off the UI thread.
		if (entry > 1) {
			postInvalidate();
		}
	}
	
	private int measureDimension(int spec, int size) {
		switch (spec) {
		// Without a size constraint the view asks for 500 px.
		case MeasureSpec.UNSPECIFIED:
			return 500;
		case MeasureSpec.AT_MOST:
			return size;
		case MeasureSpec.EXACTLY:
			return size;
		}
		return 500;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int specW = MeasureSpec.getMode(widthMeasureSpec);
		int specH = MeasureSpec.getMode(heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		width = measureDimension(specW, width);
		height = measureDimension(specH, height);
		setMeasuredDimension(width, height);	
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		rebuildBitmap();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn until a cached bitmap exists, which also guarantees that drawScales has
		// set spans.
		if (drawCachedBitmap(canvas)) {
			int width = getWidth();
			int height = getHeight();
			canvas.scale(width, height);
			float pos;
			final Paint currentPaint = new Paint();
			// While mode is -1, the markers and position texts are drawn at alpha 120.
			currentPaint.setAlpha((mode < 0) ? 120 : 255);
			textPosPaint.setAlpha((mode >= 0) ? 255 : 120);
			int modeMask = 0;
			if ((values[8] >= values[0]) & (values[8] <= values[3])) {
				// Same mapping as drawScales, since its minimum is values[0]-10. A reading of 180
				// gives (180+10-120)/140=0.5 and is labelled 45°.
				pos = (values[8] + 10 - values[0]) / spans[0];
				float marker = 0.015f / aspectRatio;
				bounds = new RectF(pos - marker, (float) 0.31, pos + marker, (float) 0.33);
				canvas.drawBitmap(currentBitmap, null, bounds, currentPaint);
				// Bit 1 means the reading is inside the green band values[1]..values[2]; bit 2
				// means it is on the gauge but outside green.
				if ((values[8] < values[1]) | (values[8] > values[2])) {
					modeMask |= 2;
				} else {
					modeMask |= 1;
				}
				drawScaledText(String.valueOf(values[8] - 135).concat("\u00B0"),
									pos, (float) 0.37, 1 / aspectRatio, canvas, textPosPaint);	
				drawScaledText(context.getText(R.string.open).toString(), pos, 
						                   0.41f, 1 / aspectRatio, canvas, textPosPaint);	
			}
			if ((values[9] >= values[0]) & (values[9] <= values[3])) {
				pos = (values[9] + 10 - values[0]) / spans[0];
				float marker = 0.015f / aspectRatio;
				bounds = new RectF(pos - marker, (float) 0.31, pos + marker, (float) 0.33);
				canvas.drawBitmap(currentBitmap, null, bounds, currentPaint);
				if ((values[9] < values[1]) | (values[9] > values[2])) {
					modeMask |= 2;
				} else {
					modeMask |= 1;
				}
				drawScaledText(String.valueOf(values[9] - 135).concat("\u00B0"), 
						                  pos, (float) 0.37, 1 / aspectRatio, canvas, textPosPaint);	
				drawScaledText(context.getText(R.string.closed).toString(), pos,
						                   0.41f, 1 / aspectRatio, canvas, textPosPaint);	
			}
			// The lower reading sets bit 4 below values[5] and bit 8 above values[6]; between them
			// it sets only bit 1.
			if ((values[10] >= values[4]) & (values[10] <= values[7])) {
				pos = (values[10] + 5 - values[4]) / spans[1];
				float marker = 0.015f / aspectRatio;
				bounds = new RectF(pos - marker, (float) 0.69, pos + marker, (float)0.71);
				canvas.drawBitmap(currentBitmap, null, bounds, currentPaint);
				drawScaledText(String.valueOf(values[10]).concat("\u00B0"), pos, (float) 0.75, 
						                   1 / aspectRatio, canvas, textPosPaint);
				if (values[10] >= values[5]) {
					modeMask |= 1;
				} else {
					modeMask |= 4;
				}
				if (values[10] <= values[6]) {
					modeMask |= 1;
				} else {
					modeMask |= 8;	
				}
			}
			// A dimmed draw shows the waiting text and resets mode, so the following draw is
			// evaluated normally.
			if (mode < 0) {
				mode = 0;
			} else {
				mode = 0;
				// Priority: bit 8 gives 3 (cable_loose), bit 4 gives 4 (cable_tight), bit 2 gives
				// 2 (cable_not_correct), and a mask of exactly 1 gives 1 (cable_correct). A mask
				// of 0, when no reading lies on a gauge, leaves 0 (wait). For example, upper
				// readings 150 and 200 with a lower reading of 70 give mask 1 and mode 1.
				if ((modeMask &        8) == 8) {
					mode = 3;
				} else if ((modeMask & 4) == 4) {
					mode = 4;
				} else if ((modeMask & 2) == 2) {
					mode = 2;
				} else if  (modeMask == 1) {
					mode = 1;
				} 
			}
			String status = "";
			switch(mode) {
			case 0:
				status = context.getText(R.string.wait).toString();
				break;
			case 1:
				status = context.getText(R.string.cable_correct).toString();
				break;
			case 2:
				status = context.getText(R.string.cable_not_correct).toString();
				break;
			case 3:
				status = context.getText(R.string.cable_loose).toString();
				break;
			case 4:
				status = context.getText(R.string.cable_tight).toString();		
			}
			if (mode < 5) {
				drawScaledText(status, 0.5f, (float) 0.92, 1 / aspectRatio, 
						           canvas, statusPaints[mode]);				
			}
 		}
	}
}

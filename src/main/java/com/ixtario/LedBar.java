/*
 * Draws a row of four round LEDs whose colours show a link state and a warning count, driven by
 * static setters that reach the one registered view through instance. Each new view registers
 * itself in its constructor, so the most recently inflated one receives all updates, and setters
 * called before any inflation only store their values. setActive and setBlinking start one
 * LedBlinkThread per switch to on. Every change ends in postInvalidate, which may be called off
 * the UI thread, so onDraw reads the new fields on its next pass.
 */
package com.ixtario;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

//Link activity LED strip in the top right corner of the main screen.
//The lamp state and the level are static, so the link code can set them from any thread;
//they act on the one strip laid out in activity_main.

public class LedBar extends View {

	 @SuppressLint("StaticFieldLeak")
	 static LedBar instance;

	 static boolean ledEnabled;			//Link active: the blinking phase lights the strip
	 static int warningCount;			//Number of warning LEDs lit; the strip blinks fast while above 0
	 static boolean debugLogging;

	 boolean blinking;					//Read by LedBlinkThread, which runs while this is set
	 boolean blinkOn;					//Blink phase, toggled by LedBlinkThread

	 private static final int LED_COUNT = 4;
	 private static int state;			//0:off, 1:on (green), 2:alert (red)
	 private int ledCount = LED_COUNT;	//LEDs shown, set by setLedCount
	 private final LedBarHandler handler;
	 private final Paint ledPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	 private static final int[] stateColors = {Color.argb(255, 40, 40, 40), Color.argb(255, 0, 220, 60), Color.argb(255, 230, 30, 30)};
	 private static final int warningColor = Color.argb(255, 255, 170, 0);

	 public LedBar(Context context, AttributeSet attrs){
	  super(context, attrs);
	  handler = new LedBarHandler(this);
	  instance = this;
	 }

	 //Link activity: on starts the blinking, off stops it and turns the strip off
	 static void setActive(boolean active){
	  ledEnabled = active;
	  setBlinking(active);
	  // Off also sets state 0, so onDraw paints every LED in the dark colour.
	  if (!active) setState(0);
	 }

	 static void setBlinking(boolean on){
	  LedBar bar = instance;
	  if (bar == null) return;
	  // The blinking check stops a second call from starting a second thread while one already
	  // runs.
	  if (on && !bar.blinking) {
	   bar.blinking = true;
	   new LedBlinkThread(bar, bar.handler).start();
	  } else if (!on) bar.blinking = false;
	 }

	 static void setState(int newState){
	  state = newState;
	  redraw();
	 }

	 static void setLevel(int level){
	  warningCount = level;
	  redraw();
	 }

	 //All LEDs shown in one state, warnings cleared
	 static void setAllLeds(int newState){
	  warningCount = 0;
	  // Restores the full count that setLedCount may have lowered.
	  if (instance != null) instance.ledCount = LED_COUNT;
	  setState(newState);
	 }

	 void setLedCount(int count){
	  // Counts above four are capped at four; a count of 0 or less leaves every LED dark.
	  ledCount = Math.min(count, LED_COUNT);
	  postInvalidate();
	 }

	 private static void redraw(){
	  if (instance != null) instance.postInvalidate();
	 }

	 @Override
	 protected void onDraw(Canvas canvas){
	  // LEDs of a twentieth of the short side, right aligned at the top; the last warningCount
	  // lit LEDs take the warning colour.
	  float size = Math.min(getWidth(), getHeight()) / 20f;
	  float y = size;
	  for (int i = 0; i < LED_COUNT; i++) {
	   // With size 10, x is width minus 60, 45, 30 and 15, so the last LED's centre sits 1.5 sizes
	   // from the right edge.
	   float x = getWidth() - size * (1.5f * (LED_COUNT - i));
	   int color = stateColors[0];
	   if (i < ledCount && state > 0)
	    color = i >= ledCount - warningCount ? warningColor : stateColors[Math.min(state, 2)];
	   ledPaint.setColor(color);
	   canvas.drawCircle(x, y, size / 2, ledPaint);
	  }
	 }
}

/*
 * Draws the status bar at the bottom of the main screen. All positions are fractions of the view's
 * width and height, because every canvas is scaled by (width, height) before drawing.
 * rebuildBitmaps renders the footer once into backBitmap: either the play/pause button, timer
 * track and elapsed counter, or the info text or logo. onDraw copies that bitmap and then draws
 * the live overlays on top: volt text, TPS and balance markers, rec/TPMS icons, switch button,
 * timer fill and table text. Setters that change footer content call rebuildBitmaps; the others
 * only invalidate.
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
import android.view.View;

//Display the status bar at the bottom of the main screen 
//Show volt value, status flags, info text and timer

public class StatusBar extends View {
	
	 //To have access to the activity
	 
	 @SuppressLint("StaticFieldLeak")
	 static MainActivity mainActivity;
	 
	 //Global settings
	 	 
	 private Paint bitmapPaint;
	 /**
	  * Holds the baked footer at the view's pixel size. It is null until the layout gives a
	  * non-zero size, or after an out-of-memory failure; onDraw draws nothing while it is null.
	  */
	 private Bitmap backBitmap;
	 /**
	  * Width divided by height, used by drawScaledText to cancel the non-uniform scaling. For
	  * example, a 1080x120 view gives 9.
	  */
	 private float aspect;
	 /**
	  * Text sizes are fractions of the view height. For example, .04 on a 120 px high view gives
	  * 4.8 px text.
	  */
	 private float infoTextSize;
	 private float tableTextSize;
	 private float timeTextSize;
	 private float voltTextSize;
	 
	 
	 //Flags
	 
	 public boolean compact;			//Compact layout
	 /**
	  * Shows the select marker at selectRect under the table text; it is only drawn when mode is
	  * 0.
	  */
	 public boolean selectEnabled;      //Select marker shown
	 
	 /**
	  * Set together by setStatusFlags, except sampleFlag, which initRects copies from
	  * MainActivity.sampleMode.
	  */
	 private boolean closeLoop;
	 private boolean recOn;
	 private boolean sampleFlag;
	 private boolean showSwitch;
	 private boolean showTimer;
	 private boolean showTriumph;
	 private boolean tpmsOn;
	 private boolean playing;
	 private boolean tpsEnabled;
	 
	 
	 //Background icon bitmaps
	 
	 private Bitmap recOnBitmap,recOffBitmap,recEnBitmap,closeLoopBitmap,tpmsOnBitmap, tpmsOffBitmap;
	 /**
	  * Decoded again on every rebuild. Each draw call checks for null because decoding may not
	  * have run yet, or may have failed with out-of-memory.
	  */
	 private Bitmap triumphBitmap,playBitmap,pauseBitmap,switchButtonBitmap,selectBitmap;
	 
	 
	 //Bounds for icons and text
	 
	 private RectF closeLoopRect, recIconRect, balanceRect, switchRect, tpsRect;
	 /**
	  * Icon and text bounds in unit coordinates, rebuilt by initRects except selectRect, which
	  * setTableText replaces.
	  */
	 private RectF playRect,timerRect,triumphRect,selectRect;
	 
	 
	 //Paints
	 
	 private Paint[] tablePaints,balancePaints;
	 private Paint endPaint,infoPaint,slideBarPaint,slidePosPaint,timePaint,voltPaint,tpsPaint;
	 private Paint overlayPaint;
	 /**
	  * barWidth is the timer track length (.76 of the width). stepWidth is that length divided by
	  * the item count from setPlayback, so the fill length is stepWidth*segments.
	  */
	 private float barWidth,stepWidth;
	 
	 /**
	  * A value of 1 or 2 picks balancePaints[balanced-1] (yellow or green); 0 draws no balance
	  * marker.
	  */
	 private int balanced;
	 private int elapsed;
	 private int loopState;				// 0:off, 1:loop, 2:loop frozen
	 /**
	  * Equals stat&7. Mode 0 shows the table text and places the volt text lower.
	  */
	 private int mode;
	 private int segments;
	 /**
	  * 1 shows the TPMS-on icon, 0 the TPMS-off icon; showSwitch also requires 0.
	  */
	 private int tpmsMode;
	 
	 private int slideBarColorValue;
	 private int slidePosColor;
	 private int textColor;
	 private int textTableAltColor;
	 private int voltColor;
	 private String infoText;
	 private String tableText;
	 private String voltText="";
	 
	 /**
	  * Playback time in milliseconds, given the divisors used in drawTimer.
	  */
	 private float timeProgress;
	   
	 private static final int slideBarColor = Color.argb(160, 120, 120, 120);	 
	 private static final int textAltColor = Color.argb(240, 180, 180, 180);
	     	  

     //Status bar view initialization
     
	 public StatusBar(Context context, AttributeSet attrs){this(context, attrs, 0);mainActivity=(MainActivity)context;}
	 
	 /**
	  * Goes through initView and setCompact(false), so rects and paints exist before any setter or
	  * draw runs.
	  */
	 public StatusBar(final Context context, final AttributeSet attrs,final int defStyle){
	  
	  super(context, attrs, defStyle);
	  initView();
	 }
		
	 
	 //Handle layout size 
	 
	 private int resolveMeasure(int specMode, int specSize){
	  // For EXACTLY and AT_MOST the view takes the whole offered size. For UNSPECIFIED it falls
	  // back to 800 px in that dimension.
	  switch (specMode){
	      case MeasureSpec.EXACTLY:
	      case MeasureSpec.AT_MOST:
	  	return specSize;
	      case MeasureSpec.UNSPECIFIED:
	      default:
	  	return 800;
	 	}
	 }

	 
	 /**
	  * A false result makes onDraw skip every overlay, so nothing appears until a bitmap has been
	  * built.
	  */
	 private boolean drawBackground(Canvas canvas){
	      
	      boolean bmReady=false;
	      if(backBitmap!=null){canvas.drawBitmap(backBitmap, 0, 0, bitmapPaint);bmReady=true;}
	      return bmReady;
	 }

	 //Draw text and icon components over the main background bitmap
	 
	 @SuppressLint("DefaultLocale")
	private void drawFooter(final Canvas canvas){
	     // The timer footer and the info/logo footer exclude each other, so switching showTimer
	     // needs a rebuild.
	     if(showTimer){
		
			 final boolean bmReady=(pauseBitmap!=null)&(playBitmap!=null);
			 
			 // The button is hidden in sample mode; while playing it shows the pause icon.
			 if(bmReady&!sampleFlag){//Play/Pause Button
				 canvas.drawBitmap(playing?pauseBitmap:playBitmap,null,playRect,null);
			 }
			 
			 canvas.drawRoundRect(timerRect, .005f, .005f, slideBarPaint);
			 
			 // Splits seconds into hours, minutes and seconds, wrapping at 24 h. For example, 3725
			 // gives 1:02:05. endPaint is right-aligned, so the text ends at x = .88 + .09 = .97.
			 if(elapsed>0){//Time counter
			     int s=elapsed%60;
			     int m=(elapsed/60)%60;
			     int h=(elapsed/3600)%24;
			     drawScaledText(String.format("%01d:%02d:%02d", h, m, s),timerRect.right+.09f,timerRect.bottom+.006f,canvas,endPaint);
			 }
		 }
		 else{
			 // Info text is centred at mid-width; the logo is drawn only when there is no info
			 // text.
			 if(infoText!=null)drawScaledText(infoText,.5f,.992f,canvas,infoPaint);
			 else if(showTriumph&(triumphBitmap!=null))canvas.drawBitmap(triumphBitmap,null,triumphRect,null);
		 }
	 } 
	 
	 
	 //Rebuild background bitmap and icons
	 
	 private void rebuildBitmaps(){

	 	// The old bitmap is released first, so a zero-size layout leaves backBitmap null rather
	 	// than stale.
	 	if(backBitmap!=null){backBitmap.recycle();backBitmap=null;}
	 	    	    
		 try{
			 
			final int width=getWidth(),height=getHeight();
			    
			if((width*height)==0){//Layout not ready yet: next size-change will retry
			    	    return;
			}

			backBitmap = Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_8888);		
			Canvas canvas = new Canvas(backBitmap);
			// Maps the unit square onto the whole bitmap, so drawFooter can use the same
			// fractional rects as onDraw.
			canvas.scale(width, height);
			aspect=((float)width)/height;

			// The select marker drawn in onDraw through overlayPaint is partly transparent.
			overlayPaint.setAlpha(208);
			
			closeLoopBitmap=BitmapFactory.decodeResource(getResources(), R.drawable.closeloop);
			
			recOffBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.rec_off);

			recEnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.rec_en);

			recOnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.rec_on);

			tpmsOffBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tpms_off);
			tpmsOnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tpms_on);
			
			playBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.play);
			pauseBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pause);
			switchButtonBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.swbutton);
			
			triumphBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.triumph);
	
			selectBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.select);

	// The footer is drawn onto the bitmap's canvas, which freezes it into the background until the
	// next rebuild.
	drawFooter(canvas);
		 }
		 catch (OutOfMemoryError e){
			 // If decoding fails here, backBitmap stays allocated without a footer. If creating
			 // the bitmap fails, it stays null and onDraw draws nothing.
			 mainActivity.reportOutOfMemory("STATUS");
		 }
	 } 
	 
	 
	 //Draw text given in unit coordinates, undoing the canvas scaling
	 
	 private void drawScaledText(String str, float x,float y, Canvas canvas,Paint paint){
	 	// The outer scale is (W,H); the extra scale (1/aspect/1000, .001) makes it a uniform
	 	// H/1000 on both axes, so glyphs are not stretched. The size and x are multiplied back up,
	 	// so x maps to x*W and the size maps to size*H pixels.
	 	float txtSize=paint.getTextSize();
	 	paint.setTextSize(txtSize*1000.f);
	 	canvas.save();
	 	canvas.scale(1.f/aspect/1000.f, .001f);
	 	canvas.drawText(str, x*1000.f*aspect, y*1000.f, paint);
	 	canvas.restore();
	 	// The original size is restored because the paints are shared and this runs every frame;
	 	// without it, sizes would grow by 1000 on each call.
	 	paint.setTextSize(txtSize);
	 }
	 
	 
	 //Default values (doesn't change)
	 
	 private void initView(){
	  // Forces software rendering for this view.
	  setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	  // Besides setting compact, this builds all rects and paints.
	  setCompact(false);//Initialize all the rest
	 }
	
	 private void initRects(){
	 	// A snapshot only; a later change of sampleMode is seen only after another setCompact.
	 	sampleFlag=MainActivity.sampleMode;
	 	recIconRect = new RectF(.03f,.868f,.09f,.928f);
	 	closeLoopRect = new RectF(.746f,.97f,.776f,.996f);
	 	// Placed relative to the rec icon, just to its right.
	 	switchRect = new RectF(recIconRect.left+.068f,recIconRect.top+.006f,recIconRect.left+.08f,recIconRect.top+.048f);
	 	tpsRect = new RectF(.8f,.976f,.84f,.996f);
	 	balanceRect = new RectF(.68f,.976f,.72f,.996f);
		// Compact mode moves the play button down: top .92, bottom .98 instead of .868 to .928.
		playRect = new RectF(.034f,.868f+(compact?.052f:0),.064f,.868f+(compact?.112f:.06f));
		timerRect = new RectF(.12f,.974f,.88f,.99f);
		triumphRect = new RectF(.4284f,.92f,.5716f,.996f);
		barWidth = timerRect.right-timerRect.left;
		// Created only once, so a position set by setTableText survives setCompact.
		if(selectRect==null)selectRect = new RectF(0,0,0,0);
	 }
	 
	 
	 private Paint[] getDefaultBalancePaint(){
		 Paint[] tmp=new Paint[2];
		 tmp[0]= new Paint(Paint.ANTI_ALIAS_FLAG);
		 tmp[0].setStyle(Paint.Style.FILL);
		 tmp[0].setColor(Color.argb(254, 235, 210, 0));
		 tmp[1]=new Paint(Paint.ANTI_ALIAS_FLAG);
		 tmp[1].setStyle(Paint.Style.FILL);
		 tmp[1].setColor(Color.argb(254, 10, 255, 10));
		 return tmp;
	 }
	 
	 
	 private Paint getDefaultSlideBarPaint(){
	  Paint tmp=new Paint(Paint.ANTI_ALIAS_FLAG);
	  tmp.setStyle(Paint.Style.FILL);
	  tmp.setColor(slideBarColorValue);	  
	  return tmp;
	 }
	 
	 
	 private Paint getDefaultSlidePosPaint(){
	  Paint tmp=new Paint(Paint.ANTI_ALIAS_FLAG);
	  tmp.setStyle(Paint.Style.FILL);
	  tmp.setColor(slidePosColor);
	  // setAlpha runs after setColor, so the green fill ends up at alpha 160.
	  tmp.setAlpha(160);
	  return tmp;
	 }
	 
	 private Paint getDefaultTPSPaint(){
	  Paint tmp= new Paint(Paint.ANTI_ALIAS_FLAG);
	  tmp.setStyle(Paint.Style.FILL);
	  tmp.setColor(Color.argb(254, 10, 10, 254));
	  return tmp;
	 }
	 
	 private Paint getDefaultTextEndPaint(){
	  Paint tmp=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.LINEAR_TEXT_FLAG);
	  tmp.setColor(textColor);
	  tmp.setStyle(Paint.Style.FILL);
	  tmp.setStrokeWidth(.005f);
	  tmp.setTextSize(timeTextSize);
	  // Right-aligned for the elapsed counter, which is anchored at the track's right end.
	  tmp.setTextAlign(Paint.Align.RIGHT);
	  return tmp;
	 }
	 
	 private Paint getDefaultTextInfoPaint(){
	  Paint tmp=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.LINEAR_TEXT_FLAG);
	  tmp.setColor(textColor);
	  tmp.setStyle(Paint.Style.FILL);
	  tmp.setStrokeWidth(.005f);
	  tmp.setTextSize(infoTextSize);
	  tmp.setTextAlign(Paint.Align.CENTER);
	  return tmp;
	 }
	 
	 private Paint[] getDefaultTextTablePaint(){
	  Paint[] tmp=new Paint[2];
	  for(int i=0;i<2;i++){
		  tmp[i] = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.LINEAR_TEXT_FLAG);  
		  tmp[i].setStyle(Paint.Style.FILL);
		  tmp[i].setStrokeWidth(.004f);
	 	  tmp[i].setTextSize(tableTextSize);
	 	  tmp[i].setTextAlign(Paint.Align.CENTER);
	  }
	  tmp[0].setColor(textColor);
	  // onDraw picks index 1 when MainActivity.altTableText is set.
	  tmp[1].setColor(textTableAltColor);
	  return tmp;
	 }
	 
	 private Paint getDefaultTextTimePaint(){
	  Paint tmp=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.LINEAR_TEXT_FLAG);
	  tmp.setColor(textColor);
	  tmp.setStyle(Paint.Style.FILL);
	  tmp.setStrokeWidth(.005f);
	  tmp.setTextSize(timeTextSize);
	  tmp.setTextAlign(Paint.Align.LEFT);
	  return tmp;
	 }
	 
	 private Paint getDefaultTextVoltPaint(){
	  Paint tmp=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.LINEAR_TEXT_FLAG);
	  tmp.setColor(voltColor);
	  tmp.setStyle(Paint.Style.FILL);
	  tmp.setStrokeWidth(.005f);
	  tmp.setTextSize(voltTextSize);
	  tmp.setTextAlign(Paint.Align.LEFT);
	  tmp.setTypeface(Typeface.DEFAULT_BOLD);
	  return tmp;
	 }
	 

	 /**
	  * Colours and sizes must be assigned before the getDefault helpers run, because those helpers
	  * read these fields.
	  */
	 private void initPaints(){
		
		voltColor=Color.YELLOW;
	    textColor=Color.WHITE;
	    slideBarColorValue=slideBarColor;
	    slidePosColor=Color.GREEN;
	    textTableAltColor=textAltColor;
	    
		voltTextSize=.036f;
		infoTextSize=.04f;
		tableTextSize=.032f;
		timeTextSize=.040f;		 
		
		bitmapPaint = new Paint();
		bitmapPaint.setFilterBitmap(true);
		
		infoPaint=getDefaultTextInfoPaint();
		tablePaints=getDefaultTextTablePaint();
		timePaint=getDefaultTextTimePaint();
		endPaint=getDefaultTextEndPaint();
		voltPaint=getDefaultTextVoltPaint();
		slideBarPaint=getDefaultSlideBarPaint();
		slidePosPaint=getDefaultSlidePosPaint();
		tpsPaint=getDefaultTPSPaint();
		balancePaints=getDefaultBalancePaint();
		// Its alpha is set to 208 in rebuildBitmaps.
		overlayPaint=new Paint();
	 }
	 
	 @SuppressLint("DefaultLocale")
	 private void drawTimer(Canvas canvas,float progress){
		 
		// The progress is in milliseconds. For example, 3725000 gives 1:02:05; hours wrap at 24.
		int h=(int) (progress/3600000.f)%24;
	    int m=(int) (progress/60000.f)%60;
	    int s=(int) (progress/1000.f)%60;

	    // For example, 10 items and 4 segments give .076*4 = .304 of the width.
	    float slidePos=stepWidth*segments;

	    // Left-aligned near the left edge, mirroring the right-aligned elapsed counter.
	    drawScaledText(String.format("%01d:%02d:%02d", h, m, s),.032f,timerRect.bottom+.006f,canvas,timePaint);

	    // The fill starts at the track's left edge and grows with segments.
	    canvas.drawRoundRect(new RectF(timerRect.left,timerRect.top,timerRect.left+slidePos,timerRect.bottom), .005f, .005f, slidePosPaint);
	 }
	 
	 //External tuning methods
	 
	 public void setCompact(boolean comp){compact=comp;initRects();initPaints();}
	 
	 
	 /**
	  * The logo also requires MainActivity.logoMode to be 0. The rebuild bakes the new text into
	  * the background.
	  */
	 public void setInfoText(String txt,boolean showLogo){infoText=txt;showTriumph=showLogo&(MainActivity.logoMode==0);invalidate();rebuildBitmaps();}

	 
	 /**
	  * A count of 0 or less gives stepWidth 0, which leaves the fill empty.
	  */
	 public void setPlayback(boolean isPlaying,int count, int seg,int sec){
	  
	  playing=isPlaying;
	  segments=seg;
	  elapsed=sec;
	  //barWidth Defined earlier
	  stepWidth=count>0?barWidth/count:0;
	  invalidate();
	  rebuildBitmaps();
	 }
	 
	 
	 /**
	  * Page title and logo flag, with the TPMS icon state.
	  */
	 public void setTitle(String txt,boolean showLogo,boolean tpms){tpmsMode=tpms?1:0;setInfoText(txt,showLogo);}

	 // Position in a replayed log: seconds shown and segments filled.
	 public void setIndex(int sec,int seg){elapsed=sec;segments=seg;invalidate();}

	 /**
	  * Maps to 0 (off), 1 (loop) or 2 (frozen); freeze is ignored when loop is false.
	  */
	 public void setLoopState(boolean loop,boolean freeze){
		loopState=loop?(freeze?2:1):0;
		invalidate();
	 }

	 
	 /**
	  * The marker is a strip .015 wide at selRect's right edge. A null selRect keeps the previous
	  * position.
	  */
	 public void setTableText(String str,RectF selRect,boolean enabled){
	 	tableText=str;
		if(selRect!=null){
			selectRect=new RectF(selRect.right-.015f,selRect.top,selRect.right,selRect.bottom);
		 }
		selectEnabled=enabled;
		invalidate();
	 }
	 
	 
	 /**
	  * Example: stat=1, loop false, run false, yes and swb true gives recOn. With loop true
	  * instead, recOn is false and tpmsOn is true. showSwitch uses tpmsMode, so setTitle or
	  * setTPMSMode must run first for it to reflect the current state.
	  */
	 public void setStatusFlags(int stat, boolean loop,boolean tpms,boolean yes,boolean swb,boolean run){
	     recOn=(stat<7)&((stat&1)==1)&(!loop|(stat==3))&!run&yes&swb;
	     tpmsOn=((stat==1)&loop&!run)&yes;
	     showSwitch=yes&tpms&(tpmsMode==0)&(stat==1)&(tpmsOn|recOn);
	     // showTimer switches the footer type, which is why this setter rebuilds.
	     showTimer=run;
	     mode=stat&7;
	     invalidate();
	     rebuildBitmaps();
	 }

	 /**
	  * Only invalidates, because the timer fill is drawn live in onDraw and is not baked.
	  */
	 public void setTimeProgress(float progress,int seg){
		 
		 timeProgress=progress;
	     segments=seg;
	     invalidate();
	 }

	 @Override
	 protected void onDraw(final Canvas canvas){    
		 if(drawBackground(canvas)){//Surface before dynamic display
			 // Applied after the bitmap is drawn in pixel space, so only the overlays use unit
			 // coordinates.
			 canvas.scale(getWidth(),getHeight());
			 // The volt text sits at x .868, lower when mode is 0.
			 drawScaledText(voltText,.868f,mode==0?.998f:.992f,canvas,voltPaint);
			 if(tpsEnabled)canvas.drawRect(tpsRect,tpsPaint);
			 if(balanced>0)canvas.drawRect(balanceRect,balancePaints[balanced-1]);
			 if(closeLoop&(closeLoopBitmap!=null))canvas.drawBitmap(closeLoopBitmap,null,closeLoopRect,null);
			 // Rec and TPMS icons share recIconRect; the rec icon wins when both flags are set.
			 // Its image follows loopState: frozen, loop, then off.
			 if(recOn&(recOnBitmap!=null)&(recEnBitmap!=null)&(recOffBitmap!=null)){
				 canvas.drawBitmap((loopState==2)?recOnBitmap:((loopState==1)?recEnBitmap:recOffBitmap),null,recIconRect,null);
			 }
			 else if(tpmsOn&(tpmsOnBitmap!=null)&(tpmsOffBitmap!=null)){
			 	canvas.drawBitmap((tpmsMode==1)?tpmsOnBitmap:tpmsOffBitmap,null,recIconRect,null);
			 }
			 // The switch button is hidden whenever looping is active.
			 if(showSwitch&((loopState==0)&(switchButtonBitmap!=null)))
			 	canvas.drawBitmap(switchButtonBitmap,null,switchRect,null);
			 if(showTimer)drawTimer(canvas,timeProgress);
			 if((mode==0)&(tableText!=null)){
				  drawScaledText(tableText,.5f,.996f,canvas,tablePaints[MainActivity.altTableText?1:0]);
				  if(selectEnabled&(selectBitmap!=null))canvas.drawBitmap(selectBitmap,null,selectRect,overlayPaint);
			 }
	 	}
	 }

	 @Override
	 protected void onMeasure(final int widthMeasureSpec,final int heightMeasureSpec){
	     final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
	     final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
	     final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
	     final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
	     final int measuredWidth = resolveMeasure(widthSpecMode, widthSpecSize);
	     final int measuredHeight = resolveMeasure(heightSpecMode, heightSpecSize);
	     setMeasuredDimension(measuredWidth, measuredHeight);
	 }
	 
	 /**
	  * Every size change rebuilds the background at the new pixel size; this is also the first
	  * rebuild that can succeed.
	  */
	 @Override
	 	 protected void onSizeChanged(int xNew,int yNew,int xOld,int yOld){
		 rebuildBitmaps();
	 }

	 @Override
	 @SuppressLint("ClickableViewAccessibility")
	 public boolean onTouchEvent(final MotionEvent event){
	     // Touch handling is delegated to the activity; its return value decides whether the event
	     // is consumed.
	     return mainActivity.onStatusBarTouch(event);
	 }
	 
	 public void setBalanced(int bal){balanced=bal;invalidate();}

	 public void setCloseLoop(boolean loop){closeLoop=loop;invalidate();}

	 public void setTPMSMode(boolean on){tpmsMode=on?1:0;invalidate();}

	 public void setTPS(boolean enabled){tpsEnabled=enabled;invalidate();}
	 
	 
	 public void setVoltValue(String str){
		 // A non-empty value gets the " v" suffix; an empty value stays empty, so no unit is
		 // shown.
		 voltText=!str.equals("")?(str+" v"):str;
	     invalidate();
	 }
}

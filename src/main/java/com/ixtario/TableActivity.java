/*
 * Hosts a full-screen TableView for editing a table and returns a SAVE extra (1 or 0) to the
 * caller. The menu, back key and discard dialog all follow the same rule. Unsaved work (modified,
 * or confirmed outside an edit) triggers a prompt. Otherwise the current change is committed or
 * dropped, and the activity finishes only when the table is not mid-edit. A polling task runs on
 * the handler from 500 ms after start, and is removed just before finishing.
 */
package com.ixtario;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class TableActivity extends Activity {
	
    TableView table;
    /**
     * Unsaved-change flag. It is cleared at start, on valid and on discard, and enables the valid
     * item and the discard prompt.
     */
    public boolean modified;
    /**
     * Set after valid. Later, leaving outside an edit still enables valid and prompts on back or
     * cancel.
     */
    private boolean confirmed;
    private int screenWidth,screenHeight;
    private MenuItem percentItem,pmenuItem,pasteItem,validItem;
    Handler handler;
    	
	/**
	 * Bound to this activity and first posted from onCreate.
	 */
	private final Runnable pollingTask=new TablePollingTask(this);

    /**
     * When MainActivity.tableEditAborted is set, this clears it and resets the edit index to -1,
     * but does not finish or stop polling.
     */
    private void finishWithResult(boolean save){
	if(MainActivity.tableEditAborted){
	    MainActivity.tableEditAborted=false;
	    MainActivity.tableEditIndex=-1;
	}
	else{
	    // The pending poll is removed before finishing, so it does not run against a finished
	    // activity.
	    handler.removeCallbacks(pollingTask);
	    Intent mainIntent=new Intent();
	    mainIntent.putExtra("SAVE",save?1:0);
	    setResult(RESULT_OK, mainIntent);
	    finish();
	}
    }
	
	
	/**
	 * A true argument drops the current change and finishes only when no edit was in progress; a
	 * false argument does nothing.
	 */
	final void onEditClosed(boolean discard){
	
		if(discard){
			modified=false;
			// Read before commitChange, so the finish decision uses the edit state at prompt time.
			boolean inChange=table.getEdit();
			table.commitChange(false);
			if(!inChange)finishWithResult(false);
		}
	}
	
	private void updateLayout() {
	    	
		// Sized to the full display and pinned to the bottom-left.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
	    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	    table.setLayoutParams(params);
	}
	
	private void showDiscardDialog(boolean inEdit){
		
	    String[] alertTitles = getResources().getStringArray(R.array.title_alert);
	    String[] alertButtons= getResources().getStringArray(R.array.btn_alert);
	    // Uses entry 2 of the title and button arrays for the title and "no", and entry 3 for
	    // "yes".
	    String title=alertTitles[2];
	    String btnNo=alertButtons[2];
	    String btnYes=alertButtons[3];
	    String msg=getText(inEdit?R.string.discard_last:R.string.discard).toString();

	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	  		
	    builder.setTitle(title);
	    builder.setIcon(R.drawable.interrogation);
	    builder.setMessage(msg);
	    // Not cancelable, so the user must pick one of the two buttons.
	    builder.setCancelable(false);
	    builder.setPositiveButton(btnYes,new TableConfirmListener(this));
	    builder.setNegativeButton(btnNo, new TableCancelListener(this));
	    builder.create();
	    builder.show();  
	}
	
	public void updateMenu(){
		
		boolean isEdit=table.getEdit();
		boolean isBusy=table.isBusy();
		boolean isModif=table.getModif();
		
		// The pmenu item shows only while editing and not busy; the percent item only while busy
		// with no modification.
		if(pmenuItem!=null)pmenuItem.setVisible(!isBusy&isEdit);
		if(pasteItem!=null)pasteItem.setEnabled(table.isReady());
		if(percentItem!=null){
			int percIcon=MapTableView.percentMode?R.drawable.percent_on:R.drawable.percent_off;
			percentItem.setIcon(getResources().getDrawable(percIcon));
			percentItem.setVisible(isBusy&!isModif);
		}
		if(validItem!=null){
			int validIcon=(modified|(confirmed&!isEdit))?R.drawable.valid:R.drawable.valid_off;
			validItem.setIcon(getResources().getDrawable(validIcon));
			validItem.setEnabled(modified|(confirmed&!isEdit));
		}		
	}

	@Override
	public void onBackPressed(){
		boolean inChange=table.getEdit();
		
		// Same rule as the cancel menu item: prompt when there is unsaved work; otherwise drop the
		// change, and leave only when not mid-edit.
		if(modified|(confirmed&!inChange))showDiscardDialog(inChange);
		else{
			table.commitChange(false);
			if(!inChange)finishWithResult(false);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
	    
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.table_edit);
	    // Lets the editor appear over the lock screen.
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	    table=(TableView)findViewById(R.id.tableView);
	    
	    Display display = getWindow().getWindowManager().getDefaultDisplay();
	    Point size = new Point();
	    display.getSize(size);
	    screenWidth = size.x;
	    screenHeight = size.y;
	    
	    updateLayout();
	    
	    handler=new Handler();
	    
	    table.setActivity(this, true);
	    modified=false;
	    handler.postDelayed(pollingTask,500);
	}
	 
	 @Override
		 public boolean onCreateOptionsMenu(Menu menu){
	getMenuInflater().inflate(R.menu.edit_menu,menu);
	return true;
	    }
	 
	@SuppressLint("NonConstantResourceId")
		@Override
		public boolean onOptionsItemSelected(MenuItem mItemPressed){
		// Captured before any action, so the finish decisions below use the edit state from before
		// the commit.
		boolean isEdit=table.getEdit();
	switch(mItemPressed.getItemId()){
		case R.id.item_paste:
	    table.refresh();updateMenu();
		break;
	case R.id.item_copy:
	    table.copyValues();
	    break;
	case R.id.item_valid:
	    modified=false;
	    confirmed=true;
	    table.commitChange(true);
	    // Valid commits the change; it closes the activity only when not mid-edit.
	    if(!isEdit)finishWithResult(true);
	    break;
	case R.id.item_cancel:
	    if(modified|(confirmed&!isEdit))
	    	showDiscardDialog(isEdit);
	    else{
	    	table.commitChange(false);
	    	if(!isEdit)finishWithResult(false);
	    }
	    break;
	case R.id.item_percent:
	    table.toggleFlag();updateMenu();
	    break;
	default:
		break;
	    }
	return false;
		}
	 
	    @Override
		public boolean onPrepareOptionsMenu(Menu m){
	 	// Items are cached here; updateMenu checks them for null because it can run before the
	 	// menu is prepared.
	 	pmenuItem=m.findItem(R.id.c_pmenu);
	 	pasteItem=m.findItem(R.id.item_paste);
	 	percentItem=m.findItem(R.id.item_percent);
	 	validItem=m.findItem(R.id.item_valid);
	 	updateMenu();
	 	return true;
	    }
	    
	    @Override
		protected void onRestoreInstanceState(Bundle savedInstanceState){
		// onCreate has posted the task on the handler replaced here; that copy is removed, as
		// finishWithResult reaches only the new handler.
		handler.removeCallbacks(pollingTask);
		handler=new Handler();
		handler.postDelayed(pollingTask,500);
	    }
	    @Override
	    protected void onSaveInstanceState(Bundle savedInstanceState){}
}

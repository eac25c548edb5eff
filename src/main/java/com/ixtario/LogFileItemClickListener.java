/*
 * Handles taps in the log file list: directory entries move the activity's file browser to that
 * directory, and any other entry loads that log into the log view and cancels the file dialog.
 */
package com.ixtario;

import android.view.View;
import android.widget.AdapterView;

import java.io.File;

class LogFileItemClickListener implements AdapterView.OnItemClickListener {
   final LogActivity activity;

   LogFileItemClickListener(LogActivity logActivity) {
      activity = logActivity;
   }

   @Override
   public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
      SortableEntry item = activity.fileAdapter.getItem(position);
      if (item.getIconName().equalsIgnoreCase("directory_icon") || item.getIconName().equalsIgnoreCase("directory_up")) {
         // Only the ".." entry whose path is "/" is skipped, so browsing cannot go above the root;
         // every other directory entry opens.
         if (!item.getPath().equals("/") || !item.getName().equals("..")) {
            activity.currentDirectory = new File(item.getPath());
            activity.showDirectory(activity.currentDirectory);
         }
      } else {
         // Scroll position is zeroed before loading so the new log is not shown at the old offset.
         activity.scrollPosition = 0;
         activity.logPath = item.getPath();
         activity.logDescription = item.getDate();
         activity.loadLog(activity.logPath);
         activity.logView.resetView();
         activity.logView.invalidate();
         // The dialog is cancelled only after the log is loaded and the view reset and redrawn.
         activity.fileDialog.cancel();
      }
   }
}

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
   public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
      SortableEntry o = activity.fileAdapter.getItem(arg2);
      if (o.getIconName().equalsIgnoreCase("directory_icon") || o.getIconName().equalsIgnoreCase("directory_up")) {
         // Skips only the ".." row at "/", the root has no parent.
         if (!o.getPath().equals("/") || !o.getName().equals("..")) {
            activity.currentDirectory = new File(o.getPath());
            activity.showDirectory(activity.currentDirectory);
         }
      } else {
         // Scroll is reset before loading so the new log opens at the start.
         activity.scrollPosition = 0;
         activity.logPath = o.getPath();
         activity.logDescription = o.getDate();
         activity.loadLog(activity.logPath);
         activity.logView.resetView();
         activity.logView.invalidate();
         // The dialog closes only after a file opens; directory clicks keep it open.
         activity.fileDialog.cancel();
      }
   }
}

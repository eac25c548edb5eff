/*
 * Handles a tap in MainActivity's file list. A file entry is loaded as a log through loadData and
 * closes the open dialog, while a folder or ".." entry refills the list through populateFileList
 * for its path. Entries are told apart only by their icon name, compared without case.
 */
package com.ixtario;

import android.view.View;
import android.widget.AdapterView;

import java.io.File;

class LogClickListener implements AdapterView.OnItemClickListener {
    final MainActivity activity;

    LogClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        SortableEntry item = (SortableEntry) adapterView.getItemAtPosition(position);
        // Only entries whose icon name is neither "directory_icon" nor "directory_up" count as files.
        // Their path is loaded as a log, and the dialog is closed if one is open.
        if (!item.getIconName().equalsIgnoreCase("directory_icon") && !item.getIconName().equalsIgnoreCase("directory_up")) {
            this.activity.loadData(item.getPath(), item.getDate());
            if (this.activity.dialog != null) {
                this.activity.dialog.cancel();
                // Both branches return, so a file tap never falls through to the folder navigation
                // below.
                return;
            }
            return;
        }
        // The root entry ".." has nowhere to go
        if (item.getPath().equals("/") && item.getName().equals("..")) {
            return;
        }
        // For directory entries the path is the target.
        this.activity.populateFileList(new File(item.getPath()));
    }
}

package com.ixtario;

import android.view.View;
import android.widget.AdapterView;

import java.io.File;

class FileBrowserItemClickListener implements AdapterView.OnItemClickListener {
    final MainActivity activity;

    FileBrowserItemClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        SortableEntry item = this.activity.fileAdapter.getItem(position);
        // Only entries whose unit is neither "directory_icon" nor "directory_up" count as files.
        // Their category is passed to onFileChosen, and the dialog is closed if one is open.
        if (!item.getUnit().equalsIgnoreCase("directory_icon") && !item.getUnit().equalsIgnoreCase("directory_up")) {
            String category = item.getCategory();
            this.activity.onFileChosen(category, item.getDescription());
            if (this.activity.fileDialog != null) {
                this.activity.fileDialog.cancel();
                return;
            }
            return;
        }
        // The root entry ".." has nowhere to go
        if (item.getCategory().equals("/") && item.getName().equals("..")) {
            return;
        }
        // For directory entries the category holds the target path. browsePath and browseDir are
        // both set from it before showDirectory runs.
        MainActivity.browsePath = item.getCategory();
        MainActivity.browseDir = new File(MainActivity.browsePath);
        this.activity.showDirectory(MainActivity.browseDir);
    }
}

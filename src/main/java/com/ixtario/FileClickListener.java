/*
 * List click handler for the file chooser that either moves into a directory or acts on a file.
 * Directory entries set the activity's currentDir and refill the list through populateFileList.
 * File entries either copy their name, without a .bin or .hex extension, into the name field, or
 * close the dialog and load the file through loadFileContents, depending on MainActivity's static
 * dialogMode and fileMode.
 */
package com.ixtario;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;

class FileClickListener implements AdapterView.OnItemClickListener {
   final MainActivity activity;

    FileClickListener(MainActivity mainActivity) {
        activity = mainActivity;
    }

    /**
     * For a list entry, getPath() holds the full path and getIconName() the icon kind.
     */
    public void onItemClick(AdapterView adapterView, View view, int i, long j) {
        Log.d("ListView", "Position" + i);
        // Every entry is cast to SortableEntry, so an adapter holding any other type throws a
        // ClassCastException here.
        SortableEntry item = (SortableEntry) adapterView.getItemAtPosition(i);
        if (item.getIconName().equalsIgnoreCase("directory_icon") || item.getIconName().equalsIgnoreCase("directory_up")) {
            File file;
            // The non-short-circuit OR lets navigation continue unless the path is "/" and the
            // entry is not "..". Clicking a root entry does nothing.
            if (!item.getPath().equals("/") | item.getName().equals("..")) {
                // Opening "/storage/emulated" itself goes straight to the "/storage/emulated/0"
                // directory.
                if (item.getPath().equals("/storage/emulated") && item.getIconName().equalsIgnoreCase("directory_icon")) {
                    file = new File("/storage/emulated/0", "");
                } else {
                    file = new File(item.getPath());
                }
                activity.currentDir = file;
                activity.populateFileList(file);
                return;
            }
            return;
        }
        // The save layout (mode bit 3, as showFileChooser picks it) fills the name field; the
        // other modes open the file, and loadFileContents tells them apart by fileMode.
        int mode = MainActivity.dialogMode == 0 ? MainActivity.fileMode : 8;
        if ((mode & 8) == 8) {
                String name = item.getName();
                String lowerName = name.toLowerCase();
                // The extension check ignores case, and the last four characters are cut, e.g.
                // "map.BIN" becomes "map".
                if (lowerName.endsWith(".bin") | lowerName.endsWith(".hex")) {
                    name = name.substring(0, name.length() - 4);
                }
                if (activity.fileNameEdit != null) {
                    activity.fileNameEdit.setText(name);
                    return;
                }
                return;
        }
        // The dialog is dismissed before the load starts, so it is already closed even if
        // loadFileContents fails.
        activity.dialog.dismiss();
        activity.loadFileContents(new File(item.getPath()), item.getName());
    }


}

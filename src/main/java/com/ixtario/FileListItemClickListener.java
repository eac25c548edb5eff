package com.ixtario;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;

class FileListItemClickListener implements AdapterView.OnItemClickListener {
   final MainActivity activity;

    FileListItemClickListener(MainActivity mainActivity) {
        activity = mainActivity;
    }

    /**
     * For a list entry, getCategory() holds the full path and getUnit() holds the icon kind.
     */
    public void onItemClick(AdapterView adapterView, View view, int i, long j) {
        Log.d("ListView", "Position" + i);
        SortableEntry item = activity.fileListAdapter.getItem(i);
        if (item.getUnit().equalsIgnoreCase("directory_icon") || item.getUnit().equalsIgnoreCase("directory_up")) {
            File file;
            // The non-short-circuit OR lets navigation continue unless the path is "/" and the
            // entry is not "..". Clicking a root entry does nothing.
            if (!item.getCategory().equals("/") | item.getName().equals("..")) {
                // Opening "/storage/emulated" itself goes straight to the "/storage/emulated/0"
                // directory.
                if (item.getCategory().equals("/storage/emulated") && item.getUnit().equalsIgnoreCase("directory_icon")) {
                    file = new File("/storage/emulated/0", "");
                } else {
                    file = new File(item.getCategory());
                }
                // Mode 4 browses a separate directory, so the main currentDirectory is left
                // untouched.
                if (MainActivity.fileBrowserMode == 4) {
                    MainActivity.secondaryDirectory = file;
                } else {
                    MainActivity.currentDirectory = file;
                }
                activity.listDirectory(file);
                return;
            }
            return;
        }
        String category = item.getCategory();
        // Modes other than 0, 4, 6 and 8 ignore file clicks.
        switch (MainActivity.fileBrowserMode) {
            case 0:
                if (MainActivity.openAlternate) {
                    activity.openFileAlternate(category);
                    return;
                } else {
                    activity.openFile(category, true);
                    return;
                }
            case 4:
                activity.openSecondaryFile(item.getCategory());
                return;
            case 6:
                activity.importFile(category);
                return;
            case 8:
                String name = item.getName();
                String toLowerCase = name.toLowerCase();
                // The extension check ignores case, and the last four characters are cut, e.g.
                // "map.BIN" becomes "map".
                if (toLowerCase.endsWith(".bin") | toLowerCase.endsWith(".hex")) {
                    name = name.substring(0, name.length() - 4);
                }
                if (activity.fileNameText != null) {
                    activity.fileNameText.setText(name);
                    return;
                }
                return;
            default:
                return;
        }
    }


}

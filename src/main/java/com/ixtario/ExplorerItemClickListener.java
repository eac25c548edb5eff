/*
 * Handles taps in the file explorer list, and the tapped entry's key decides the action. A folder
 * entry extends the activity's explorerPath and the up entry trims its last segment; both then
 * redraw the explorer. A hex map entry records the selected file and shows map information, looked
 * up with a kind taken from the top folder of the path. A PDF entry opens the document, and any
 * other key does nothing.
 */
package com.ixtario;

import android.view.View;
import android.widget.AdapterView;

class ExplorerItemClickListener implements AdapterView.OnItemClickListener {
    final MainActivity activity;

    ExplorerItemClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        NamedEntry item = this.activity.explorerAdapter.getItem(position);
        String path = this.activity.explorerPath;
        String title = item.getTitle();
        String key = item.getKey();
        int searchFrom = 0;
        if (key.equalsIgnoreCase("directory_icon")) {
            // Keeps the trailing slash that later joins of the path with file titles depend on.
            this.activity.explorerPath = path + title + "/";
        } else if (key.equalsIgnoreCase("directory_up")) {
            // Find where the last path segment starts and cut it off
            int slashIndex = 1;
            int lastStart = 0;
            // For "KTM/Duke/", the slashes at 3 and 8 move searchFrom to 4 and then 9; 9 is not
            // below the length of 9, so lastStart stays 4 and the new path is "KTM/".
            while (slashIndex > 0) {
                slashIndex = path.indexOf("/", searchFrom);
                if (searchFrom < path.length()) {
                    lastStart = searchFrom;
                }
                if (slashIndex > 0) {
                    searchFrom = slashIndex + 1;
                }
            }
            this.activity.explorerPath = path.substring(0, lastStart);
        } else {
            // Kind of map information lookup, chosen by the manufacturer folder
            int infoKind = 0;
            if (key.equalsIgnoreCase("file_hex")) {
                this.activity.selectedMapFile = path + title;
                // Strips the suffix so the title becomes the map number used for parsing and
                // lookup.
                if (title.endsWith("Map.hex")) {
                    title = title.replace("Map.hex", "");
                }
                if (path.startsWith("Triumph/")) {
                    try {
                        // A Triumph title that is not a number is logged and leaves infoKind at 0,
                        // so no lookup happens.
                        infoKind = Integer.parseInt(title) < 20000 ? 7 : 20;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Caponord and RST Futura folders under Aprilia are tested first and get 0,
                    // before the general Aprilia case.
                    infoKind = (path.startsWith("Aprilia/") & (path.contains("Caponord/") | path.contains("RST Futura/"))) ? 0 : path.startsWith("Aprilia/") ? 8000 : path.startsWith("Husqvarna/") ? 160 : path.startsWith("KTM/") ? 80 : (path.startsWith("Ducati/") | path.startsWith("Moto Guzzi/") | path.startsWith("Moto Morini/")) ? 8000 : 0;
                }
                String info = "";
                if (infoKind == 160) {
                    // Takes the first entry that starts with the title and keeps the text after
                    // the title and one separator character.
                    String[] stringArray = MainActivity.appContext.getResources().getStringArray(R.array.husq);
                    int index = 0;
                    while (true) {
                        if (index >= stringArray.length) {
                            break;
                        } else if (stringArray[index].startsWith(title)) {
                            info = stringArray[index].substring(title.length() + 1);
                            break;
                        } else {
                            index++;
                        }
                    }
                } else if (infoKind > 0) {
                    info = AppSettings.lookupMapInfo(title, infoKind, 0);
                }
                // If the path has no slash after a nonempty first segment, no information is
                // shown.
                int slashIndex = path.indexOf("/");
                if (slashIndex > 0) {
                    String manufacturer = path.substring(0, slashIndex);
                    if (info.equals("")) {
                        info = "No informations";
                    } else {
                        info = manufacturer + " " + info;
                    }
                    this.activity.showMapInfo(title + "Map", null, info, 0, 27, 3, 39);
                }
                return;
            } else if (key.equalsIgnoreCase("file_pdf")) {
                this.activity.openDocument(path + title, 101);
                return;
            } else {
                return;
            }
        }
        MainActivity mainActivity = this.activity;
        mainActivity.showExplorer(mainActivity.explorerPath);
    }
}

/*
 * Save-button handler of the file dialog. It reads the name from fileNameEdit and stops with a
 * toast if the name holds a reserved character. Otherwise it hands the name on to openFile or
 * checkExportFile under the activity's currentDir, with fileMode and the .bin suffix choosing the
 * route.
 */
package com.ixtario;

import android.content.DialogInterface;

import java.io.File;

/**
 * Validates the typed name, then saves under it: a map (.hex), a raw image (.bin) or, in mode 10,
 * the exported table (.txt).
 */
class SaveClickListener implements DialogInterface.OnClickListener {

    final MainActivity activity;

    SaveClickListener(MainActivity mainActivity) {
        activity = mainActivity;
    }

    public void onClick(DialogInterface dialog, int which) {
        String txt = this.activity.fileNameEdit.getText().toString();
        // A name with any of these path-reserved characters is rejected.
        for (char c : "*/\\:?\"|<>".toCharArray()) {
            // The check runs on the raw text, so an empty name passes it.
            if (txt.indexOf(c) >= 0) {
                activity.showToast(activity.getText(R.string.no_chars).toString(), true);
                return;
            }
        }
        // openFile handles the export (mode 10, a .txt file as the import lists them) and the .bin
        // image; a map goes to checkExportFile.
        if (MainActivity.fileMode == 10 || txt.toLowerCase().endsWith(".bin")) {
            // In mode 10 a missing .txt suffix is added to the File, while the name as typed is
            // still passed as the second argument. For example, "map" becomes map.txt, and the
            // suffix test ignores case, so "MAP.TXT" is kept unchanged.
            this.activity.openFile(new File(activity.currentDir, MainActivity.fileMode == 10 && !txt.toLowerCase().endsWith(".txt") ? txt + ".txt" : txt), txt);
        } else {
            this.activity.checkExportFile(activity.currentDir, txt);
        }
    }
}

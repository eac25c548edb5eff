package com.ixtario;

import android.view.View;

/**
 * Validates the typed map name, then closes the dialog and saves the current map under it.
 */
class SaveNameClickListener implements View.OnClickListener {

    final DialogShowListener holder;

    SaveNameClickListener(DialogShowListener listener) {
        holder = listener;
    }

    public void onClick(View view) {
        String txt = this.holder.activity.nameInput.getText().toString();
        // A name with any of these path-reserved characters is rejected. The early return keeps
        // the dialog open for correction.
        if (this.holder.activity.containsAny(txt, "*/\\:?\"|<>")) {
            MainActivity mainActivity = this.holder.activity;
            mainActivity.showToast(mainActivity.getText(R.string.no_chars).toString(), 0, true);
            return;
        }
        this.holder.activity.nameDialog.dismiss();
        this.holder.activity.saveMode = 0;
        // Export mode 10 skips the save preparation step.
        if (MainActivity.exportMode != 10) {
            this.holder.activity.prepareSave(true);
        }
        this.holder.activity.saveMap(MainActivity.currentMap, txt);
    }
}

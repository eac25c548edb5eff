/*
 * On click, toggles playback and then sets the button icon from the activity's playing flag: the
 * pause image while playing, the play image otherwise.
 */
package com.ixtario;

import android.view.View;

import androidx.core.content.res.ResourcesCompat;

class PlayPauseListener implements View.OnClickListener {
    final MainActivity activity;

    PlayPauseListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onClick(View view) {
        this.activity.togglePlayback();
        // The flag is read after togglePlayback, so the icon shows the updated state.
        this.activity.playButton.setImageDrawable(ResourcesCompat.getDrawable(this.activity.getResources(), this.activity.playing ? R.drawable.pause_btn : R.drawable.play_btn, null));
    }
}

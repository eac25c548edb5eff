/*
 * While playing, each run reschedules itself for the gap to the next sample's timestamp and then
 * plays the current sample. It then advances the index, and after the last sample it stops
 * playback and restores the play icon.
 */
package com.ixtario;

import androidx.core.content.res.ResourcesCompat;

class PlaybackTickRunnable implements Runnable {
   final MainActivity activity;

    PlaybackTickRunnable(MainActivity mainActivity) {
        activity = mainActivity;
    }

    public void run() {
        if (activity.playing) {
            long currentTimeMillis = System.currentTimeMillis();
            int delay = 100;
            // playbackData stores two ints per sample, with the time at the even slot: sample 3
            // reads its time from slot 6.
            int time = MainActivity.playbackData[activity.playbackIndex * 2];
            int nextTime = (activity.playbackIndex + 1) < activity.playbackCount ? MainActivity.playbackData[(activity.playbackIndex + 1) * 2] : 0;
            // For the last sample, or a next time that is not later, the delay stays at 100 ms.
            // Times 1000 and 1250 give 250.
            if (time < nextTime) {
                delay = nextTime - time;
            }
            // Delay until the next sample, minus the time already spent here
            activity.playbackHandler.postDelayed(this, delay - (1 + (System.currentTimeMillis() - currentTimeMillis)));
            activity.playNextSample();
        }
        // The index advances even when not playing, so the end check still fires.
        activity.playbackIndex++;
        if (activity.playbackIndex == activity.playbackCount) {
            activity.playing = false;
            activity.stopPlayback();
            if (MainActivity.hasPlayButton) {
                activity.playButton.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.play_btn, null));
            }
        }
    }
}

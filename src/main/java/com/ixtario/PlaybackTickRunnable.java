package com.ixtario;

/**
 * Replays samples by rescheduling itself. playbackData holds pairs, and the even index holds the
 * time in milliseconds.
 */
class PlaybackTickRunnable implements Runnable {
   final MainActivity activity;

    PlaybackTickRunnable(MainActivity mainActivity) {
        activity = mainActivity;
    }

    public void run() {
        if (activity.playing) {
            long currentTimeMillis = System.currentTimeMillis();
            int i = 100;
            int i2 = MainActivity.playbackData[activity.playbackIndex * 2];
            // After the last sample there is no next time, so it uses 0 and falls back to a 100 ms
            // delay.
            int i3 = (activity.playbackIndex + 1) < activity.playbackCount ? MainActivity.playbackData[(activity.playbackIndex + 1) * 2] : 0;
            if (i2 < i3) {
                // For example, times 1000 and 1250 give a 250 ms delay; equal or decreasing times
                // keep 100 ms.
                i = i3 - i2;
            }
            // Delay until the next sample, minus the time already spent here
            activity.playbackHandler.postDelayed(this, i - (1 + (System.currentTimeMillis() - currentTimeMillis)));
            activity.playNextSample();
        }
        // The index advances even while paused, and playback stops once it reaches playbackCount.
        activity.playbackIndex++;
        if (activity.playbackIndex == activity.playbackCount) {
            activity.playing = false;
            activity.stopPlayback();
            if (MainActivity.hasPlayButton) {
                activity.playButton.setImageDrawable(a.h.d.c.q.a(activity.getResources(), R.drawable.play_btn, null));
            }
        }
    }
}

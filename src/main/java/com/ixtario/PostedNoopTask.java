package com.ixtario;

class PostedNoopTask implements Runnable {
    PostedNoopTask(DelayedRunnable2 task) {
    }

    /**
     * Does nothing, so the post from DelayedRunnable2 has no visible effect.
     */
    public void run() {
    }
}

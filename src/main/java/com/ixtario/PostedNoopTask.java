package com.ixtario;

class PostedNoopTask implements Runnable {
    PostedNoopTask(DelayedNoopRunnable task) {
    }

    /**
     * Does nothing, so the post from DelayedNoopRunnable has no visible effect.
     */
    public void run() {
    }
}

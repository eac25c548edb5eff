package com.ixtario;

class PostedNoopTask implements Runnable {
    PostedNoopTask(DelayedNoopRunnable paramDelayedRunnable2) {
    }

    /**
     * Does nothing, so the post from DelayedNoopRunnable has no visible effect.
     */
    public void run() {
    }
}

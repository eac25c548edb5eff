package com.ixtario;

/**
 * Runs nothing, and the helper argument is not kept.
 */
class NoOpRunnableA implements Runnable {
	NoOpRunnableA(VersionDownloadTask helper) {
	}

	@Override
	public void run() {
	}
}

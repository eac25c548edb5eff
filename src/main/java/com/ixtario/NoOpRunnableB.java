package com.ixtario;

/**
 * Runs nothing, and the helper argument is not kept.
 */
class NoOpRunnableB implements Runnable {
	NoOpRunnableB(VersionDownloadTask helper) {
	}

	@Override
	public void run() {
	}
}

package com.ixtario;

/**
 * Runs nothing, and the helper argument is not kept.
 */
class VersionNoOpRunnable implements Runnable {
	VersionNoOpRunnable(VersionDownloadTask helper) {
	}

	@Override
	public void run() {
	}
}

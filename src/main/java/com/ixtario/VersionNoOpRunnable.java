/*
 * A Runnable whose constructor and run both do nothing.
 */
package com.ixtario;

/**
 * Runs nothing, and the task argument is not kept.
 */
class VersionNoOpRunnable implements Runnable {
	VersionNoOpRunnable(VersionDownloadTask task) {
	}

	@Override
	public void run() {
	}
}

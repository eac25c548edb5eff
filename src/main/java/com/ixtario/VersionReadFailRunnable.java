/*
 * Keeps the task only to reach its activity; run flags MainActivity.downloadFailed and then shows
 * the read_fail string.
 */
package com.ixtario;

class VersionReadFailRunnable implements Runnable {
	final VersionDownloadTask task;

	VersionReadFailRunnable(VersionDownloadTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		// downloadFailed is set before the read-failure message is shown.
		MainActivity.downloadFailed = true;
		task.activity.showMessage(task.activity.getText(R.string.read_fail).toString(), 0, true);
	}
}

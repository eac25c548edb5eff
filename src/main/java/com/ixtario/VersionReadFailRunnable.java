package com.ixtario;

class VersionReadFailRunnable implements Runnable {
	final VersionDownloadTask helper;

	VersionReadFailRunnable(VersionDownloadTask helper) {
		this.helper = helper;
	}

	@Override
	public void run() {
		// downloadFailed is set before the read-failure message is shown.
		MainActivity.downloadFailed = true;
		helper.activity.showMessage(helper.activity.getText(R.string.read_fail).toString(), 0, true);
	}
}

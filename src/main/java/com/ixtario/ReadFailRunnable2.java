package com.ixtario;

class ReadFailRunnable2 implements Runnable {
	final VersionDownloadTask helper;

	ReadFailRunnable2(VersionDownloadTask helper) {
		this.helper = helper;
	}

	@Override
	public void run() {
		// downloadFailed is set before the read-failure message is shown.
		MainActivity.downloadFailed = true;
		helper.activity.showMessage(helper.activity.getText(R.string.read_fail).toString(), 0, true);
	}
}

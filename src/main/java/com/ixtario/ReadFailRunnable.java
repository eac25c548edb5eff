package com.ixtario;

import java.io.File;

/**
 * Cleans up after a failed download read on the UI thread and tells the user.
 */
class ReadFailRunnable implements Runnable {
    final FileDownloadTask downloader;
    final File target;

    ReadFailRunnable(FileDownloadTask downloadTask, File file) {
        this.downloader = downloadTask;
        this.target = file;
    }

    @Override
    public void run() {
        // The partly written file is deleted so that no truncated copy remains under the target
        // name.
        if (this.target.exists()) {
            this.target.delete();
        }
        this.downloader.activity.showToast(this.downloader.activity.getText(R.string.read_fail).toString(), 0, true);
    }
}

/*
 * Runnable that shows the no_file message dialog on the owning FileDownloadTask's activity.
 */
package com.ixtario;

class NoFileRunnable implements Runnable {
    final FileDownloadTask owner;

    NoFileRunnable(FileDownloadTask fileDownloadTask) {
        this.owner = fileDownloadTask;
    }

    public void run() {
        owner.activity.showDialog(null, null, null, R.string.no_file, 12, 2, 0);
    }
}

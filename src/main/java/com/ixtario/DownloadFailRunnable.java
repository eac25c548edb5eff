/*
 * Runnable that shows the down_fail message dialog on the activity held by the owning
 * FileDownloadTask.
 */
package com.ixtario;

class DownloadFailRunnable implements Runnable {
    final FileDownloadTask owner;

    DownloadFailRunnable(FileDownloadTask paramFileDownloadTask) {
        this.owner = paramFileDownloadTask;
    }

    public void run() {
        owner.activity.showDialog(null, null, null, R.string.down_fail, 12, 2, 0);
    }
}

/*
 * Runnable that shows the given message as a toast on the owning FileDownloadTask's activity,
 * passing 0 and TRUE.
 */
package com.ixtario;

class ToastRunnable implements Runnable {
    final FileDownloadTask owner;
    final String message;

    ToastRunnable(FileDownloadTask fileDownloadTask, String message) {
        this.owner = fileDownloadTask;
        this.message = message;
    }

    public void run() {
        this.owner.activity.showToast(this.message, 0, Boolean.TRUE);
    }
}

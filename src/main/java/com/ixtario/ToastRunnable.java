package com.ixtario;

class ToastRunnable implements Runnable {
    final FileDownloadTask owner;
    final String message;

    ToastRunnable(FileDownloadTask paramFileDownloadTask, String paramString) {
        this.owner = paramFileDownloadTask;
        this.message = paramString;
    }

    /**
     * Shows the message from FileDownloadTask as a short toast.
     */
    public void run() {
        this.owner.activity.showToast(this.message, 0, Boolean.TRUE);
    }
}

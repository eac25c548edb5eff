/*
 * UI runnable that shows the message of an OutOfMemoryError held for a FileDownloadTask as a
 * notice on that task's activity.
 */
package com.ixtario;

class OutOfMemoryMessageTask implements Runnable {

    final FileDownloadTask task;
    final OutOfMemoryError error;

    OutOfMemoryMessageTask(FileDownloadTask fileDownloadTask, OutOfMemoryError outOfMemoryError) {
        super();
        task = fileDownloadTask;
        error = outOfMemoryError;
    }

    @Override
    public void run() {
        task.activity.showNotice(error.getMessage(), 0, true);
    }
}

package com.ixtario;

class OutOfMemoryMessageTask implements Runnable {

    final FileDownloadTask task;
    final OutOfMemoryError error;

    OutOfMemoryMessageTask(FileDownloadTask filedownloadtask, OutOfMemoryError outofmemoryerror) {
        super();
        task = filedownloadtask;
        error = outofmemoryerror;
    }

    @Override
    public void run() {
        // Shows the error's message as a notice, passing 0 and true.
        task.activity.showNotice(error.getMessage(), 0, true);
    }
}

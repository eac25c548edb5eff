package com.ixtario;

class DownloadStatusTask implements Runnable {

    final FileDownloadTask task;

    final boolean startMode;
    final boolean startMode2;

    DownloadStatusTask(FileDownloadTask filedownloadtask, boolean flag, boolean flag1) {
        super();
        task = filedownloadtask;
        startMode = flag;
        startMode2 = flag1;
    }

    @Override
    public void run() {
        // Either flag selects the download-start text; only when both are false is the PDF text
        // shown.
        task.activity.showNotice(task.activity.getText(
                startMode | startMode2 ? R.string.download_start : R.string.download_pdf).toString(), 0, Boolean.valueOf(true));
    }
}

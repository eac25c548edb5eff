/*
 * UI runnable that announces a download through the activity's notice. It shows download_start
 * when either isMap or isApk is set, and download_pdf when neither is.
 */
package com.ixtario;

class DownloadStatusTask implements Runnable {

    final FileDownloadTask task;

    final boolean isMap;
    final boolean isApk;

    DownloadStatusTask(FileDownloadTask filedownloadtask, boolean flag, boolean flag1) {
        super();
        task = filedownloadtask;
        isMap = flag;
        isApk = flag1;
    }

    @Override
    public void run() {
        task.activity.showNotice(task.activity.getText(
                isMap | isApk ? R.string.download_start : R.string.download_pdf).toString(), 0, Boolean.valueOf(true));
    }
}

/*
 * Runnable that reports an OutOfMemoryError by passing its message to the download task's activity
 * through showMessage with 0 and true.
 */
package com.ixtario;

class OutOfMemoryReportRunnable implements Runnable {
   final VersionDownloadTask task;
   final OutOfMemoryError error;

   OutOfMemoryReportRunnable(VersionDownloadTask downloadTask, OutOfMemoryError outOfMemoryError) {
      task = downloadTask;
      error = outOfMemoryError;
   }

   @Override // java.lang.Runnable
   public void run() {
      task.activity.showMessage(error.getMessage(), 0, true);
   }
}

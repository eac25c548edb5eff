package com.ixtario;

/**
 * Reports an OutOfMemoryError through the task's activity.
 */
class OutOfMemoryReportRunnable implements Runnable {
   final VersionDownloadTask presenter;
   final OutOfMemoryError error;

   OutOfMemoryReportRunnable(VersionDownloadTask downloadTask_presenter, OutOfMemoryError error_outOfMemory) {
      presenter = downloadTask_presenter;
      error = error_outOfMemory;
   }

   @Override // java.lang.Runnable
   public void run() {
      // getMessage() may return null for an error without detail.
      presenter.activity.showMessage(error.getMessage(), 0, true);
   }
}

/*
 * Runnable that shows a stored message through the download task's activity, calling showMessage
 * with 10 and true.
 */
package com.ixtario;

class StatusMessageRunnable implements Runnable {
   final VersionDownloadTask task;
   final String message;

   StatusMessageRunnable(VersionDownloadTask downloadTask, String text) {
      task = downloadTask;
      message = text;
   }

   @Override // java.lang.Runnable
   public void run() {
      task.activity.showMessage(message, 10, true);
   }
}

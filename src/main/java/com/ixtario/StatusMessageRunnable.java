package com.ixtario;

/**
 * Shows a status message through the task's activity.
 */
class StatusMessageRunnable implements Runnable {
   final VersionDownloadTask presenter;
   final String message;

   StatusMessageRunnable(VersionDownloadTask presenter_task, String message_value) {
      presenter = presenter_task;
      message = message_value;
   }

   @Override // java.lang.Runnable
   public void run() {
      // The arguments 10 and true are passed to showMessage unchanged.
      presenter.activity.showMessage(message, 10, true);
   }
}

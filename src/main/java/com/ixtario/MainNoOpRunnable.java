/*
 * Runnable whose constructor ignores its MainActivity argument and whose run does nothing.
 */
package com.ixtario;

class MainNoOpRunnable implements Runnable {
   MainNoOpRunnable(MainActivity activity_dialog) {
   }

   @Override // java.lang.Runnable
   public void run() {
   }
}

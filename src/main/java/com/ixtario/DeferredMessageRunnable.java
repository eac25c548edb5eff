/*
 * Carries a message from a MapListDownloader so the owner's activity can show it later, when run.
 */
package com.ixtario;

class DeferredMessageRunnable implements Runnable {
   final String message;
    final MapListDownloader owner;

    DeferredMessageRunnable(MapListDownloader mapListDownloader, String str) {
        owner = mapListDownloader;
        message = str;
    }

    public void run() {
        owner.activity.showMessage(message, 10, Boolean.valueOf(true));
    }
}

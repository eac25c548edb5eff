/*
 * Reports a failed map list read: sets MainActivity.readFailed, then shows the read_fail text
 * through the downloader's activity.
 */
package com.ixtario;

class MapListReadFailRunnable implements Runnable {
    final MapListDownloader downloader;

    MapListReadFailRunnable(MapListDownloader mapListDownloader) {
        this.downloader = mapListDownloader;
    }

    @Override // java.lang.Runnable
    public void run() {
        // Set before the message is shown, so readFailed is already true while it is visible.
        MainActivity.readFailed = true;
        this.downloader.activity.showMessage(this.downloader.activity.getText(R.string.read_fail).toString(), 0, Boolean.TRUE);
    }
}
